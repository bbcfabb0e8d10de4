/*
 * Frames, sends and receives SA protocol messages over an IDevice link. SAParam fields are encoded
 * as a one-byte tag, a two-byte length and the data, wrapped in an STX frame with a CRC16, or
 * split across several SOH frames when the message exceeds 0xFFFF bytes. sendSA writes frames and
 * waits for ACK, NAK or EOT replies. receiveSA reads frames, checks their CRC, answers bad ones
 * with NAK and joins multi-part SOH replies. Most methods overwrite the shared last-error state in
 * error, and close and sendEOT read it, so callers initialize and open the device, exchange
 * messages, then finish with sendEOT and close.
 */
package ru.galtatra.protocol.sa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.IDevice.ErrorNetwork;
import ru.galtatra.communication.notification.DeviceNotification;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.connector.core.CustomCommand;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.util.CrcHelper;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class SADecoder implements INotification {
    public static final byte DLE = 0x10;
    public static final byte SOH = 0x01;
    public static final byte STX = 0x02;
    public static final byte EOT = 0x04;
    public static final byte ENQ = 0x05;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final byte ETX = 0x03;

    public static final String SAVersion = "2";

    /**
     * Number of ACKs sendEOT writes when the triple-ACK parameter is set.
     */
    private static final int ACK_COUNT = 3;
    /**
     * Bounds both the NAK retries receiveSA makes on CRC errors and the number of times in a row
     * sendSA resends one frame.
     */
    private static final int NAK_COUNT = 3;

    // SA packet offsets
    private static final int HEAD_SIZE = 3;
    /**
     * A frame starts with a 3-byte head (start byte, length low, length high), and each field has
     * a one-byte tag plus this two-byte length, so every field costs LEN_SIZE + 1 = 3 bytes of
     * overhead.
     */
    private static final int LEN_SIZE = 2;
    /**
     * Offsets of the low and high length bytes, relative to a field's tag byte.
     */
    private static final int LL = 1;
    private static final int LH = 2;

    /**
     * Size of the sub-header that makePacketWithSOH places right after the 3-byte head of each SOH
     * frame; the frame length written in bytes 1 and 2 includes it.
     */
    private static final int HEADER_SIZE = 10;
    private static final int CRC_SIZE = 2;
    // SA constants
    private static final Integer WAIT_PACKET = SAOperation.SAO_WAIT.getValue();
    /**
     * Operation ids that isWaitPacket and isCashierRequest compare against SAF_OPER_ID.
     */
    private static final Integer CASHIER_REQUEST = SAOperation.SAO_FORCED_REQUEST.getValue();
    private static Log logger = Log.getInstance();
    /**
     * One-byte write buffers for the control replies.
     */
    private final byte[] ack = {ACK};
    private final byte[] nak = {NAK};
    private final byte[] eot = {EOT};
    private IDevice device;
    private DeviceParameters parameters;
    /**
     * Outcome of the last operation. Most methods write it; close reads it back to decide whether
     * a non-IP link must be closed, and sendEOT reads it to decide whether to send ACKs or to
     * refuse.
     */
    private DecodeStates error = DecodeStates.OK;
    private String errorDescription;
    /**
     * Set by cancel and notification, possibly from another thread, and polled by the read loops.
     * Nothing here resets it, so a cancelled decoder stays cancelled.
     */
    private AtomicBoolean isCancel = new AtomicBoolean(false);
    private CustomCommand customCommand;
    private DeviceNotification deviceNotification;
    /**
     * While true, sendACK(true) writes nothing, so the closing ACKs in sendEOT are skipped.
     */
    private boolean waitCustomCommand = true;
    long sysTime = 0L;
    public String name;

    public void cancel() {
        isCancel.set(true);
    }

    /**
     * Unsubscribes first, so a later notification no longer cancels this decoder. IP links are
     * always closed. Other links stay open unless the last error was DEVICE_ERROR or ACK_ERROR and
     * the device reports a device, read, write or timeout failure. Returns true when nothing
     * needed closing.
     */
    public boolean close() {
        deviceNotification.unsubscribe();
        boolean isClose;
        if (device.isInit()) {
            if (parameters.getConnection() == DeviceParameters.Connection.IP) {
                logger.v("Close IP connection");
                isClose = device.close();
            } else {
                isClose = true;
                if (error == DecodeStates.DEVICE_ERROR || error == DecodeStates.ACK_ERROR)
                    switch (device.getError()) {
                        case DEVICE_ERR:
                        case ERR_WRITE:
                        case ERR_READ:
                        case TIMEOUT:
                            logger.v("Close connection, error: " + error + " device error: " + device.getError());
                            isClose = device.close();
                            break;
                        default:
                    }
            }
        } else isClose = true;
        return isClose;
    }

    /**
     * Runs the registered CustomCommand for a command-mode request and sends its result back with
     * sendSA. Modes 16, 18 and 50 are acknowledged before the command runs, and mode 17 only after
     * the command yields a response. Any other mode returns OK without running anything. A null
     * response makes sendSA report DEVICE_ERROR.
     */
    public DecodeStates executeCustomCommand(SAParam responseCashier) {
        if (customCommand == null || responseCashier == null || responseCashier.isEmpty(ID.SAF_CMD_MODE2)) {
            error = DecodeStates.FIELD_ERROR;
            return error;
        }
        String cmd = responseCashier.getString(ID.SAF_CMD_MODE2);
        if (!isCancelled())
            switch (cmd) {
                case "16", "18", "50" -> sendACK();
                case "17" -> {
                }
                default -> {
                    error = DecodeStates.OK;
                    return error;
                }
            }
        else {
            // Cancellation is checked before anything is acknowledged, so a cancelled exchange
            // sends no ACK.
            error = getErrorIfCancel();
            return error;
        }
        SAParam response = customCommand.execute(responseCashier);
        if ("17".equals(cmd) && response != null) {
            sendACK();
        }
        error = sendSA(response);
        return error;
    }

    /**
     * A cancel while the device still reports initialized and open is a plain CANCEL; otherwise it
     * is reported as DEVICE_ERROR.
     */
    private DecodeStates getErrorIfCancel() {
        return device.isInit() && device.isOpen() ? DecodeStates.CANCEL : DecodeStates.DEVICE_ERROR;
    }

    public ErrorNetwork getDeviceError() {
        return device.getError();
    }

    public String getDeviceErrorDescription() {
        return device.getErrorDescription();
    }


    public String getDeviceName() {
        return device.getName();
    }

    public boolean init() {
        return device.init(parameters);
    }

    public boolean isCancelled() {
        return isCancel.get();
    }

    public boolean isCashierRequest(SAParam params) {
        return params != null && isCommand(params) && CASHIER_REQUEST == params.getInteger(ID.SAF_OPER_ID);
    }

    public boolean isCommand(SAParam params) {
        return params != null && !params.isEmpty(ID.SAF_OPER_ID);
    }

    /**
     * Custom commands are marked by operation id "63"; executeCustomCommand then reads the mode
     * from SAF_CMD_MODE2.
     */
    public boolean isCustomCommand(SAParam params) {
        return params != null && isCommand(params) && "63".equals(params.getString(ID.SAF_OPER_ID));
    }

    /**
     * Accepts the same mode codes, 16, 17, 18 and 50, that executeCustomCommand acts on; a missing
     * or empty mode gives false.
     */
    public boolean isCustomCommandExecute(SAParam params) {
        boolean ret = false;

        if (params != null) {
            String cmd = params.getString(ID.SAF_CMD_MODE2);
            if (cmd != null && !cmd.isEmpty())
                ret = cmd.equals("16") || cmd.equals("17") || cmd.equals("18")|| cmd.equals("50"); //from protocol
        }
        return ret;
    }

    public boolean isWaitPacket(SAParam params) {
        return params != null && isCommand(params) && WAIT_PACKET == params.getInteger(ID.SAF_OPER_ID);
    }

    /**
     * Encodes params as one STX frame. The head [STX, len low, len high] comes first, then each
     * non-null field in ID enum order as [tag, size low, size high, data], then two CRC bytes over
     * everything before them. The buffer is sized as getSize() plus 5, so the encoded fields must
     * total getSize() bytes. Example: a single field with tag 5, two data bytes and getSize() 5
     * gives 10 bytes: 02 05 00 05 02 00 d0 d1 c0 c1.
     */
    public byte[] makePacket(SAParam params) {
        if (params == null || params.isEmpty()) {
            error = DecodeStates.DATA_ERROR;
            return null;
        }
        int len = params.getSize();
        byte[] packet = new byte[len + HEAD_SIZE + 2];
        packet[0] = STX;
        packet[1] = (byte) (len & 255);
        packet[2] = (byte) ((len >> 8) & 255);
        len = HEAD_SIZE;

        for (ID id : ID.values()) {
            byte[] data = params.getBytes(id);
            if (data != null) {
                int size = data.length;
                // The two-byte length field cannot express an empty field or one over 65535 bytes;
                // either case fails the whole packet with DATA_LEN_ERROR.
                if (size <= 0 || size > 0xFFFF) {
                    error = DecodeStates.DATA_LEN_ERROR;
                    return null;
                }
                packet[len] = (byte) (id.getValue() & 255);
                packet[len + 1] = (byte) (size & 255);
                packet[len + 2] = (byte) ((size >> 8) & 255);
                len += LEN_SIZE + 1;
                System.arraycopy(data, 0, packet, len, size);
                len += size;
            }
        }

        // The CRC covers the start byte, the length and all fields, and is stored right after them
        // at offsets len and len+1.
        byte[] crc = CrcHelper.GetCrc16Msb(packet, 0, len);
        packet[len] = crc[0];
        packet[len + 1] = crc[1];

        return packet;
    }

    /**
     * Splits a message too large for one frame into several SOH frames, each with its own length,
     * 10-byte sub-header and CRC. Fields that fit go into the first frame in ID order. Larger ones
     * are set aside, then packed into the first frame and as many further frames as needed, whole
     * or in chunks cut at the frame limit. Returns the frames trimmed to their lengths, or null
     * after setting DATA_ERROR or DATA_LEN_ERROR.
     */
    public byte[][] makePacketWithSOH(SAParam params) {
        Map<Integer, byte[]> unpackedData = new HashMap<>();
        List<byte[]> resultPacket = new ArrayList<>();
        if (params == null || params.isEmpty()) {
            error = DecodeStates.DATA_ERROR;
            return null;
        }

        // Working buffer of 65535 bytes; the 65529 and 65528 limits below keep tag, length, data
        // and CRC inside it.
        byte[] packet = new byte[0xFFFF];
        packet[0] = SOH;
        byte[] header10bytes = new byte[HEADER_SIZE];
        // add header to packet
        System.arraycopy(header10bytes, 0, packet, 3, HEADER_SIZE);

        // Fields start after the 3-byte head and the sub-header, at offset 13.
        int len = HEAD_SIZE + HEADER_SIZE;

        for (ID id : ID.values()) {
            byte[] data = params.getBytes(id);
            if (data != null) {
                int size = data.length;
                if (size <= 0) {
                    error = DecodeStates.DATA_LEN_ERROR;
                    return null;
                } else if (size > 0xFFFF || size >= 65529 - len) {
                    // A field too long for the two-byte length, or too long for the space left, is
                    // kept in unpackedData under its numeric id for the chunking pass.
                    unpackedData.put(id.getValue(), data);
                }
                else {
                    packet[len] = (byte) (id.getValue() & 0xFF);
                    packet[len + LL] = (byte) (size & 0xFF);
                    packet[len + LH] = (byte) ((size >> 8) & 0xFF);
                    len += LEN_SIZE + 1; // 3
                    System.arraycopy(data, 0, packet, len, size);
                    len += size;
                }
            }
        }

        // sprawdzenie czy jest coś co nie weszło do pakietu (unpacketData)
        if (!unpackedData.isEmpty()) {
            // Iterates over a copy of the keys because the loop removes and replaces map entries.
            for (int key : new ArrayList<>(unpackedData.keySet())) {
                if (65529 - len <= 0) break; // packet max size reach - pack next part

                if (unpackedData.get(key) != null) {
                    byte[] orig = unpackedData.get(key);
                    if (orig.length < 65529 - len) {
                        packet[len] = (byte) (ID.valueOf(key).getValue() & 0xFF);
                        packet[len + LL] = (byte) (orig.length & 0xFF);
                        packet[len + LH] = (byte) ((orig.length >> 8) & 0xFF);
                        len += LEN_SIZE + 1;
                        System.arraycopy(orig, 0, packet, len, orig.length);
                        unpackedData.remove(key); //remove packed data from map

                        len += orig.length;
                        // pack full data
                    }
                    else {
                        // pack part of data and append to result
                        packet[len] = (byte) (ID.valueOf(key).getValue() & 0xFF);
                        // Worked example: with len 13 and a 70000-byte field, blockLen is 65528 -
                        // 13 = 65515. len becomes 13 + 3 + 65515 = 65531, the CRC lands at 65531
                        // and 65532, and 70000 - 65515 = 4485 bytes go back into the map for the
                        // next frame.
                        int blockLen = 65528 - len;
                        packet[len + LL] = (byte) (blockLen & 0xFF); // lenL
                        packet[len + LH] = (byte) ((blockLen >> 8) & 0xFF); // lenH
                        len += LEN_SIZE + 1;
                        System.arraycopy(orig, 0, packet, len, blockLen);
                        byte[] val = new byte[orig.length - blockLen];
                        System.arraycopy(orig, blockLen, val, 0, val.length);
                        unpackedData.put(key, val);
                        len += blockLen;
                        // Only one field is cut per frame; the loop stops here because the frame
                        // is full.
                        break;
                    }
                }
            }
        }
        // length of current packet
        packet[1] = (byte) ((len - HEAD_SIZE) & 0xFF);
        // The frame length counts the sub-header and the fields, but not the 3-byte head or the
        // CRC.
        packet[2] = (byte) (((len - HEAD_SIZE) >> 8) & 0xFF);
        // add crc to packet
        byte[] crc = CrcHelper.GetCrc16Msb(packet, 0, len);
        packet[len] = crc[0];
        packet[len + 1] = crc[1];
        len += CRC_SIZE;
        // if completed, reset header
        if (unpackedData.isEmpty())
            System.arraycopy(new byte[HEADER_SIZE], 0, packet, 3, HEADER_SIZE);

        // copy packet to result
        byte[] tmp = new byte[len];
        System.arraycopy(packet, 0, tmp, 0, len);
        resultPacket.add(tmp); // first packet
        // second packet
        if (!unpackedData.isEmpty()) {
            // Each further frame starts again at offset 13 with the same sub-header. When called
            // from sendSA, getSize() exceeds 0xFFFF, so packetLen is 65535.
            do {
                len = HEAD_SIZE + HEADER_SIZE;
                int packetLen = Math.min(params.getSize(), 0xFFFF);
                packet = new byte[packetLen];
                packet[0] = SOH;
                System.arraycopy(header10bytes, 0, packet, 3, HEADER_SIZE);
                for (int key : new ArrayList<>(unpackedData.keySet())) {
                    // Six bytes are held back for tag, length and CRC. Continuing the example:
                    // blockLen is 65535 - 13 - 6 = 65516 and the 4485 remaining bytes fit. The
                    // second frame's data therefore ends at 13 + 3 + 4485 = 4501, and with 2 CRC
                    // bytes the frame is 4503 bytes in all.
                    int blockLen = packetLen - len - 6;
                    if (blockLen <= 0) break; // packet max size reach - pack next part

                    if (unpackedData.get(key) != null) {
                        byte[] orig = unpackedData.get(key);
                        if (orig.length < blockLen) {
                            packet[len] = (byte) (ID.valueOf(key).getValue() & 0xFF);

                            packet[len + LL] = (byte) (orig.length & 0xFF);
                            packet[len + LH] = (byte) ((orig.length >> 8) & 0xFF);
                            len += LEN_SIZE + 1;
                            System.arraycopy(orig, 0, packet, len, orig.length);
                            unpackedData.remove(key); //remove copied data from map
                            len+=orig.length;
                        }
                        else {
                            //pack part of data
                            packet[len] = (byte) (ID.valueOf(key).getValue() & 0xFF);

                            // A chunk is one byte shorter than blockLen. With blockLen 65516 the
                            // chunk is 65515 bytes and the data ends at 65531, so the CRC still
                            // fits in the 65535-byte frame.
                            blockLen -= 1;
                            packet[len + LL] = (byte) (blockLen & 0xFF);
                            packet[len + LH] = (byte) ((blockLen >> 8) & 0xFF);
                            len += LEN_SIZE + 1;
                            System.arraycopy(orig, 0, packet, len, blockLen);
                            byte[] val = new byte[orig.length - blockLen];
                            System.arraycopy(orig, blockLen, val, 0, val.length);
                            unpackedData.put(key, val);
                            len += blockLen;
                            break;
                        }
                    }
                }
                // packet len
                packet[1] = (byte) ((len - HEAD_SIZE) & 0xFF);
                packet[2] = (byte) (((len - HEAD_SIZE) >> 8) & 0xFF);
                // add crc to packet
                crc = CrcHelper.GetCrc16Msb(packet, 0, len);
                packet[len] = crc[0];
                packet[len + 1] = crc[1];
                len += CRC_SIZE;
                if (unpackedData.isEmpty())
                    System.arraycopy(new byte[HEADER_SIZE], 0, packet, 3, HEADER_SIZE);
                tmp = new byte[len];
                System.arraycopy(packet, 0, tmp, 0, len);
                resultPacket.add(tmp); // next packet
            } while (!unpackedData.isEmpty());
        }

        return resultPacket.toArray(new byte[resultPacket.size()][]);
    }

    /**
     * On success, subscribes to device notifications so that notification() can cancel and close
     * this decoder, and clears the last error.
     */
    public boolean open() {
        boolean ret = device.open();
        if (ret) {
            deviceNotification.subscribe(this);
            error = DecodeStates.OK;
        } else {
            error = DecodeStates.DEVICE_ERROR;
            // Android, BT и имя потока local - ошибка устройство занято
            if (Utils.getOSType() == Utils.OSType.ANDROID &&
                    parameters.getConnection() == DeviceParameters.Connection.BT &&
                    Thread.currentThread().getName().startsWith("local"))
                error = DecodeStates.DEVICE_BUSY;
        }
        return ret;
    }

    /**
     * Reads one reply frame into resp. Each attempt waits up to getWaitPacket() seconds for a
     * start byte; bytes other than STX, SOH and EOT are skipped, and EOT gives ERR_EOT. An STX
     * frame's body goes to resp once its CRC matches. SOH frames are parts of a larger reply; each
     * is acknowledged, and they are joined until the last one arrives. A CRC mismatch sends NAK
     * and retries, at most NAK_COUNT times, after which CRC_ERROR is returned. A null resp returns
     * the last error without reading.
     */
    public DecodeStates receiveSA(SAParam resp) {
        if (resp == null) return error;

        long timeOut; // в мсек
        byte[] byteBuf = {0};
        byte[] intBuf = {0, 0};
        int packetSize = 0;
        byte[] packet = null;
        byte[] joinedParts = null;
        // Counts the NAK retries left, not ACKs.
        int ackCount = NAK_COUNT;
        byte[] binPacketSize = null;
        byte[] crc = null;
        timeOut = parameters.getWaitPacket() * 1000;
        long endDate;
        while (ackCount > 0) {
            endDate = System.currentTimeMillis() + timeOut;
            L_READ: while (endDate > System.currentTimeMillis() && !isCancelled()) {
                // Принимаем байт начало кадра.
                int count = device.read(byteBuf);
                if (count == 1) {
                    switch (byteBuf[0]) {
		                case STX, SOH -> {
                            count = device.read(intBuf);
                            if (count == 2) {
                                packetSize = Utils.binToInt(intBuf, 0, LEN_SIZE);
                                // A frame is head (3) + body + CRC (2) bytes and must fit in
                                // 65535, so a declared body of 65531 bytes or more is rejected.
                                if ((packetSize + 5) > 65535) {
                                    error = DecodeStates.DATA_LEN_ERROR;
                                    return error;
                                }
                                packet = new byte[packetSize + 5];
                                packet[0] = byteBuf[0];
                                packet[1] = intBuf[0];
                                packet[2] = intBuf[1];

                                // Принимаем байты
                                int offset = 3;
                                // Keeps reading until the whole frame has arrived, since one read
                                // may return fewer bytes than asked.
                                do {
                                    int countBytes = packetSize + 5 - offset;
                                    byte[] bytesBufer = new byte[countBytes];
                                    count = device.read(bytesBufer);
                                    if (count > 0) {
                                        System.arraycopy(bytesBufer, 0, packet, offset, count);
                                        offset += count;
                                        if (offset == packetSize + 5) {
                                            binPacketSize = Arrays.copyOfRange(packet, packetSize + 3, packetSize + 5);
                                            // The last two bytes must equal the CRC of everything
                                            // before them, the same layout makePacket writes.
                                            crc = CrcHelper.GetCrc16Msb(packet, 0, packetSize + 3);
                                            if (crc == null || !Arrays.equals(crc, binPacketSize)) {
                                                error = DecodeStates.CRC_ERROR;
                                                // Leaving the read loop with CRC_ERROR makes the
                                                // outer loop send NAK and wait for the frame again.
                                                break L_READ;
                                            }
                                            else
                                                error = DecodeStates.OK; // устанавливаем ошибку OK, потому что далее может быть принят еще не весь пакет
                                            try {
                                                if (byteBuf[0] == SOH) { // если принят еще пакет
                                                    // An SOH frame carries its own sub-header: the two
                                                    // bytes at offset 3 give its size, and the fields
                                                    // after them describe the part. The part is accepted
                                                    // only if SAF_TRX_ADD_AMOUNT is 1 or 2 and
                                                    // SAF_02_NOT_USED gives the number of parts still to
                                                    // come; otherwise the result is PACKET_ERROR.
                                                    packetSize = Utils.binToInt(packet, 3, LEN_SIZE);
                                                    SAParam param = new SAParam();
                                                    param.init(packet, 5, packetSize);
                                                    String add = param.getString(ID.SAF_TRX_ADD_AMOUNT);
                                                    if (add != null && !add.isEmpty() && (Integer.parseInt(add) == 1 || Integer.parseInt(add) == 2)) {
                                                        if(error == DecodeStates.OK) {
                                                            String partsLeft = param
                                                                    .getString(ID.SAF_02_NOT_USED); // last packet
                                                            if (partsLeft != null && !partsLeft.isEmpty()) {
                                                                // The data starts after the head, the size bytes and
                                                                // the sub-header fields. With a sub-header size of 8
                                                                // it starts at 3 + 2 + 8 = 13, and a 100-byte frame
                                                                // yields 100 - 13 - 2 = 85 data bytes, leaving out
                                                                // the CRC.
                                                                packetSize += 5; // header 0x02, 02 LL LH 02 CRC
                                                                byte[] newBytes;
                                                                int newPacketSize = (packet.length - packetSize - 2);
                                                                if (joinedParts == null) {
                                                                    newBytes = new byte[newPacketSize];

                                                                    System.arraycopy(packet, packetSize, newBytes, 0, newBytes.length);
                                                                }
                                                                else {
                                                                    newBytes = new byte[joinedParts.length + newPacketSize];
                                                                    System.arraycopy(joinedParts, 0, newBytes, 0, joinedParts.length);
                                                                    System.arraycopy(packet, packetSize, newBytes, joinedParts.length, newPacketSize);
                                                                }

                                                                joinedParts = newBytes;

                                                                // A count of 0 marks the last part; the joined data
                                                                // of all parts is then parsed as the reply.
                                                                if (Integer.parseInt(partsLeft) == 0) {
                                                                    resp.init(joinedParts, 0, joinedParts.length);
                                                                    error = DecodeStates.OK;
                                                                    return error;
                                                                } else {
                                                                    //send ack for next packet
                                                                    error = sendACK();
                                                                    endDate = System.currentTimeMillis() + timeOut; // recalc endDate, read next packet
                                                                    // Leaves only the byte-reading loop; L_READ
                                                                    // continues with the new deadline and waits for the
                                                                    // next start byte.
                                                                    break;
                                                                }
                                                            } else {
                                                                error = DecodeStates.PACKET_ERROR;
                                                                return error;
                                                            }
                                                        } else return error;
                                                    } else {
                                                        error = DecodeStates.PACKET_ERROR;
                                                        return error;
                                                    }
                                                } else {
                                                    resp.init(packet, 3, packetSize);
                                                    error = DecodeStates.OK;
                                                    return error;
                                                }
                                            } catch (Exception e) {
                                                // Parsing failures, such as a non-numeric part
                                                // count, become PACKET_ERROR, with the exception
                                                // message kept in errorDescription.
                                                error = DecodeStates.PACKET_ERROR;
                                                errorDescription = e.getMessage();
                                                return error;
                                            }
                                        }
                                    } else if (count < 0) {
                                        // A timeout inside a frame caps the remaining wait at 5
                                        // seconds instead of ending the read; any other device
                                        // error ends it.
                                        if (device.getError() == ErrorNetwork.TIMEOUT) {
                                            if (endDate - System.currentTimeMillis() > 5000) {
                                                logger.v("sets read timeout = 5 sec");
                                                endDate = System.currentTimeMillis() + 5000;
                                            }
                                        } else {
                                            error = DecodeStates.DEVICE_ERROR;
                                            return error;
                                        }
                                    }
                                }
                                while (endDate > System.currentTimeMillis() && !isCancelled());
                            } else if (device.getError() != ErrorNetwork.TIMEOUT) {
                                error = DecodeStates.DEVICE_ERROR;
                                return error;
                            }
                        }
		                // Пришло "ЕОТ"
                        case EOT -> {
                            error = DecodeStates.ERR_EOT;
                            return error;
                        }
                    }
                }
                // Ошибка при приеме байта кадра.
                else if (device.getError() != ErrorNetwork.TIMEOUT) {
                    error = DecodeStates.DEVICE_ERROR;
                    return error;
                }
            }
            // The deadline is checked before cancellation, so a read that ran out of time reports
            // TIMEOUT even if cancel was also requested.
            if (endDate <= System.currentTimeMillis()) {
                error = DecodeStates.TIMEOUT;
                break;
            } else if (isCancelled()) {
                error = getErrorIfCancel();
                break;
            }

            if (error == DecodeStates.CRC_ERROR) {
                sendNAK();
                --ackCount;
            } else break;
        }
        return error;
    }

    /**
     * isEOT marks the closing ACKs sent by sendEOT; these are suppressed with DATA_ERROR while
     * waitCustomCommand is on. A failed write also records ACK_ERROR as the decoder's error, while
     * a successful one leaves the recorded error unchanged.
     */
    public DecodeStates sendACK(boolean isEOT) {
        if (waitCustomCommand && isEOT) return DecodeStates.DATA_ERROR;
        int count = device.write(ack);
        if (count > 0) return DecodeStates.OK;
        else return error = DecodeStates.ACK_ERROR;
    }

    public DecodeStates sendACK() {
        return sendACK(false);
    }

    /**
     * Like sendACK, a failed write is recorded as ACK_ERROR in the shared error.
     */
    public DecodeStates sendNAK() {
        int count = device.write(nak);
        if (count > 0) return DecodeStates.OK;
        else return error = DecodeStates.ACK_ERROR;
    }

    /**
     * Ends the exchange with EOT. When the last operation succeeded and the receipt printed, EOT
     * is preceded by one ACK, or by ACK_COUNT ACKs if the triple-ACK parameter is set. Refuses
     * when the device is not initialized and open, or when the peer already sent EOT. Returns true
     * once EOT has been written, whatever the write count.
     */
    public boolean sendEOT(boolean printReceiptSuccess) {
        if (device.isInit() && device.isOpen()) {
            if (error == DecodeStates.ERR_EOT) {
                logger.e("SADEcoder sendEOT EOT error state detected. Cannot send EOT.");
                return false;
            }
            logger.d("SADEcoder sendEOT send EOT " + name);
            try {
                if (error == DecodeStates.OK && printReceiptSuccess) {
                    int n = parameters.isTripleACK() ? ACK_COUNT : 1;
                    // ACKs stop at the first one that is not OK, including the DATA_ERROR caused
                    // by waitCustomCommand, so in that mode only EOT is sent. With three ACKs the
                    // order is ACK, pause, ACK, pause, ACK, pause.
                    for (int i = 0; i < n && sendACK(true) == DecodeStates.OK; i++) // Отсылаем ACK перед завершением транзакции
                        Thread.sleep(100); // Задержка между сериями сообщений
                }
                device.write(eot);
                logger.d("SADEcoder sendEOT EOT sent successfully.");
                Thread.sleep(100);
                return true;
            } catch (InterruptedException e) {
                logger.e("SADEcoder sendEOT sendEOT was interrupted.", e);
                error = DecodeStates.ACK_ERROR;
            } catch (Exception e) {
                logger.e("SADEcoder sendEOT Unexpected error during sendEOT.", e);
                error = DecodeStates.ACK_ERROR;
            }
        } else logger.e("SADEcoder sendEOT Device is not initialized or not open. Cannot send EOT.");
        return false;
    }

    /**
     * Sends param and waits for the peer's ACK.
     */
    public DecodeStates sendSA(SAParam param) {
        return sendSA(param, true);
    }

    /**
     * Encodes param into one STX frame, or into several SOH frames when getSize() exceeds 0xFFFF,
     * and writes them in order. After each frame it waits up to getWaitACK() seconds for one reply
     * byte. ACK moves on to the next frame, NAK resends the same frame, EOT ends with ERR_EOT, and
     * any other byte returns ACK_ERROR. Returns OK after the last ACK; otherwise it returns the
     * encoding error, DEVICE_ERROR on a short write or null param, or ACK_ERROR on timeout.
     */
    public DecodeStates sendSA(SAParam param, boolean waitACK) {
        byte[] reply = {0x00};
        long timeout, endDate;
        int i = 0;

        error = DecodeStates.DEVICE_ERROR;
        if (param != null) {
            byte[][] packet = new byte[][]{{}};
            if (param.getSize() > 0xFFFF)
                packet = makePacketWithSOH(param);
            else packet[0] = makePacket(param);

            if (packet != null && packet[0] != null) {
                // Counts writes of the current frame and is reset by each ACK. Example: three NAKs
                // in a row bring it to 3 and end the loop with NAK_ERROR.
                int writeCallCount = 0;
                do {
                    int count = device.write(packet[i]);
                    if (count == packet[i].length) {
                        // Without waitACK, OK is returned as soon as the first frame has been
                        // written in full.
                        if (waitACK) {
                            writeCallCount++;
                            timeout = parameters.getWaitACK() * 1000;
                            error = DecodeStates.ACK_ERROR;
                            endDate = System.currentTimeMillis() + timeout;
                            do {
                                count = device.read(reply);
                                if (count == 1) {
                                    if (reply[0] == ACK) {
                                        error = DecodeStates.OK;
                                        // Example: with two frames, the first ACK gives OK_PARTIAL
                                        // and the loop sends frame two; the second ACK returns OK.
                                        if (++i == packet.length) {
                                            if (logger.isLoggable(Log.LogLevel.DEBUG))
                                                logger.d("Written" + param.toString());
                                            return error;
                                        }
                                        error = DecodeStates.OK_PARTIAL;
                                        writeCallCount = 0;
                                    } else if (reply[0] == NAK) error = DecodeStates.NAK_ERROR;
                                    else if (reply[0] == EOT) {
                                        error = DecodeStates.ERR_EOT;
                                    }
                                    else return error;
                                    break;
                                } else if (device.getError() != ErrorNetwork.OK && device.getError() !=
                                        ErrorNetwork.TIMEOUT) break;
                            } while (endDate > System.currentTimeMillis() && !isCancelled());
                            // Cancellation is honoured only while the deadline has not passed;
                            // after a timeout, the ACK_ERROR stands.
                            if (endDate > System.currentTimeMillis() && isCancelled()) {
                                error = getErrorIfCancel();
                                break;
                            }
                        } else {
                            error = DecodeStates.OK;
                            break;
                        }
                    } else error = DecodeStates.DEVICE_ERROR;
                } while (writeCallCount < NAK_COUNT && (error == DecodeStates.NAK_ERROR || error == DecodeStates.OK_PARTIAL));
            }
        }
        return error;
    }

    /**
     * Parameters hold seconds and the command receives milliseconds, so a delay of 5 becomes 5000.
     * A null command keeps the current one.
     */
    public void setCustomCommand(CustomCommand customCommand) {
        if (customCommand != null) {
            this.customCommand = customCommand;
            customCommand.setReconnectionDelay(parameters != null ? parameters.getReconnectionDelay() * 1000 : 0);
            customCommand.setConnectTimeOut(parameters != null ? parameters.getConnectTimeOut() * 1000 : 0);
        }
    }

    /**
     * Device and parameters are required. The exception names each one that is missing, with both
     * messages run together when both are. name is optional and here is used only in log messages.
     */
    public SADecoder(IDevice device, DeviceParameters parameters, String name) {
        if (device == null || parameters == null)
            throw new NullPointerException((device == null ? "Device is null" : "") +
                    (parameters == null ? "Parameters is null" : ""));
        this.device = device;
        this.parameters = parameters;
        // Each decoder gets its own DeviceNotification; open subscribes to it and close
        // unsubscribes.
        deviceNotification = new DeviceNotification();
        if (name != null) {
            logger.d("SADecoder " + name);
            this.name = name;
        }
    }

    /**
     * Notification callback: sets the cancel flag, which the read and ACK loops poll, and closes
     * the device if it is initialized.
     */
    @Override
    public void notification() {
        cancel();
        if (device.isInit()) device.close();
    }

    public IDevice getDevice() {
        return device;
    }

    public DecodeStates getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public DeviceParameters getParameters() {
        return parameters;
    }

    public void setWaitCustomCommand(boolean isEnable) {
        if (isEnable != waitCustomCommand) {
            waitCustomCommand = isEnable;
        }
    }
}
