package ru.galtatra.protocol.sa;

import ru.galtatra.protocol.sa.enums.DecodeStates;

/**
 * Исключение при работе объекта, классов обеспечивающих протокол SA
 *
 */
public class SAException extends Exception{

	/**
	 * Stays OK unless built with the DecodeStates constructor.
	 */
	private static final long serialVersionUID = 1614452328453984118L;
	DecodeStates value=DecodeStates.OK;
   
	public SAException()
	{
		super();
	}

	public SAException(Exception e)
	{
		super(e);
	}
	
	public SAException(String message)
	{
		super(message);
	}

	public SAException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SAException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Sets only the state; message and cause stay null.
	 */
	public SAException(DecodeStates state)
	{
		this.value=state;
	}
	/**
	 * Получение кода исключения.
	 * @return сообщение состояния об ошибке
	 */
	public DecodeStates getError(){
		return value;
	}

}
