package ru.galtatra.protocol.sa.enums;

/**
 * Перечисление коды выполняемых платежных операций
 *
 */
public enum SAOperation {

	/**
	 * Each constant carries an explicit code, and valueOf(int) matches on that code, not on the
	 * ordinal, so codes must stay unique.
	 */
	SAO_NULL(0), // NULL OPERATION
	SAO_SALE(1), // open pay sum operation
	SAO_CASH(2), // open pay sum operation cash
	SAO_REFUND(3), // open credit sum operation
	SAO_VOID(4), // operation of cancellation of the overall account
	SAO_VOID_CASH_OLD(5), // operation of cancellation of the overall account
							// cashes
	SAO_VOID_REFUND_OLD(6), // operation of cancellation of the overall
							// account refund
	SAO_SALE_OFFLINE_OLD(7), // operation of the pay sum offline
	SAO_CASH_OFFLINE_OLD(8), // operation of the pay cash offline
	SAO_REFUND_OFFLINE_OLD(9), // operation of the credit sum        offline
	SAO_VOID_SALE_OFFLINE_OLD(10), // cancellation of the pay sum offline
	SAO_VOID_CASH_OFFLINE_OLD(11), // cancellation of the pay cash offline
	SAO_VOID_REFUND_OFFLINE_OLD(12), // cancellation of the credit sum offline
	SAO_BALANCE(13), // balance request
	SAO_AUTHORIZATION(14), // pay sum on preliminary authorization
	SAO_PRE_AUTHORIZATION(15), // preliminary authorization operation
	SAO_COMPLETE(16), // End of preliminary authorization operation
	SAO_BALANCE_OFFLINE_OLD(17), // balance request offline
	SAO_TRANSACTION_LOG(18), // request log transactions
	SAO_TOP_UP(19), // Start to extend operation
	/**
	 * Placeholder keeps code 20 in the table, so valueOf(20) returns this constant instead of
	 * SAO_NULL.
	 */
	SAO_20_NOT_USED(20), // No used
	SAO_WAIT(21), // diagnostic operation
	SAO_MAIL_ORDER(22), // pay sum MOTO (Mail Order, Telephone Order)
	SAO_VOID_MAIL_ORDER_OLD(23), // cancellation of the MOTO, pay operation
	SAO_LOGON(24), // logon
	SAO_LOGOFF(25), // logoff
	SAO_TEST_CONNECTION(26), // connection test
	/**
	 * Placeholder for code 27, for the same reason as code 20.
	 */
	SAO_27_NOT_USED(27), // No used
	SAO_VOID_PRE_AUTHORIZATION_OLD(28), // cancellation of the preliminary
										// authorization
	SAO_RETURN(29), // return card
	SAO_VOID_COMPLETE_OLD(30), // cancellation of the preliminary authorization completion
	SAO_SESSION_OPEN(31), // opening of the RSA encryption session
	SAO_SET_SESSION_KEY(32), // The RSA encrypted key transfer (5DES)
	SAO_SESSION_CLOSE(33), // encryption session closing
	SAO_SEND_DATA_CRYPT(34), // information exchange in the encrypted form
	SAO_FILE_OPEN(35), // file open or creation
	SAO_FILE_SIZE(36), // file size request
	SAO_FILE_WRITE(37), // write data in the file
	SAO_FILE_READ(38), // read data from the file
	SAO_FILE_CLOSE(39), // close the file
	SAO_DIR_CLEAR(40), // directory clear
	SAO_MESSAGE(41), // display the message at the terminal screen
	SAO_FILE_SEEK(42), // handling the file current readout position
	SAO_FILE_SET_DATE_TIME(43), // change the time of the file opening
	SAO_CALC_MAC(44), // file contents signing
	SAO_GET_PIN(45), // initiate the pin entry procedure
	SAO_UNLOAD_CRYPTOGRAMM(46), // upload the encrypted data to the front-end
								// system
	SAO_SALE_CASH(47), // open pay sum and cash operation
	SAO_SALE_CASH_OFFLINE_OLD(48), // open pay sum and cash operation offline
	SAO_SERVICES(49), // services rendering operation
	SAO_SERVICES_OFFLINE_OLD(50), // services rendering operation offline
	SAO_EXCHANGE55(51), // information exchange to perform the pay sum
						// operation
	SAO_FORCED_REQUEST(52), // forced operation
	SAO_REVERSAL(53), // finalization of the operation with undefined result
	SAO_FILE_DEL(54), // file deletion
	SAO_FILE_FIND(55), // file finding
	SAO_FILE_RENAME(56), // file renaming
	SAO_GET_TRACK(57), // card data reading
	SAO_BILLING_PAYMENT_AUTHORIZATION(58), // operation of services paying
											// according to the preliminary
											// authorization
	SAO_SETTLEMENT(59), // operation of the settlement
	SAO_MINI_STATEMENT(60), // mini check
	SAO_PAYMENT(61), // funds transfer to the card authorization operation
	SAO_BILLING_PAYMENT(62), // services payment
	SAO_CUSTOMIZED(63), // custom operation
	SAO_ENCRYPT_SETMODE(64), // setting encryption mode
	SAO_SET_FILE_SIZE(65), // limit the file size
	SAO_LOAD_KEYS(66), // download keys
	SAO_PRE_AUTHORIZATION_MOTO(67), // operation of pre-authorization for
									// payment (by number and date of validity of
									// the card)
	SAO_COMPLETE_MOTO(68), // completion operation of the payment
	SAO_START_LOAD_DEVICE(69), // start to download the key into the encryption
								// unit
	SAO_CALC_DES(70), // calculate the DES-MAC
	SAO_CREDIT_VOUCHER(71), // credit operation by card number and data
	SAO_XML_COMMAND(72), // send the command by XML data
	SAO_PIN_CHANGE(73), // PIN code change operation
	SAO_UNBLOCK_APPLICATION(74), // card application unblocking operation
	SAO_LOYALTY_PRG_REQUEST(75), // receipt of loyalty program data
	SAO_DYNAMIC_KEY_CHANGE(76), // dynamic keys changing
	SAO_GET_KEY_INFO(77), // keys info code request opeartion
	SAO_LOAD_PIN_KEY(78), // PIN key loading command
	SAO_UNBLOCK_OFFLINE_PIN(79), // operation of the offline PIN emitter
									// unblocking.
	SAO_BILLING_PAYMENT_COMPLETE(80), // services payment finalization operation
										// taking into account the fee for this
										// operation
	SAO_GET_SAM_SERIAL_NUMBERS(81), // SAM module serial number request
									// operation
	SAO_ACTIVATION_CARD(82), // card activation operation
	SAO_RETURN_CARD(83), // operation of the payment card issuer response
	/**
	 * Upper-bound sentinel rather than an operation: valueOf(int) excludes it, so it is never
	 * returned for any input.
	 */
	SAO_COUNT(84);
	
	private final int value;

	SAOperation(int value) {
		this.value = value;
	}

	/**
	 * Получение элемента перечисления по его значению
	 * @param value значение перечисления. как результат: коды операции
	 * @return возвращает требуемый код выполняемой платежной операции
	 */
	public static SAOperation valueOf(int value) {
		// Zero, negative values, 84 and above fall back to SAO_NULL instead of throwing;
		// valueOf(-1) and valueOf(84) both give SAO_NULL.
		SAOperation ret = SAO_NULL;
		if(value>ret.getValue() && value<SAO_COUNT.getValue()){
			// Linear scan; since codes 1 to 83 are all present, every value that passes the range
			// check finds a match.
			for(SAOperation operation : SAOperation.values()){
				if(value==operation.getValue()){
					ret=operation;
					break;
				}
			}
		}
		return ret;
	}

	public int getValue() {
		return this.value;
	}

}
