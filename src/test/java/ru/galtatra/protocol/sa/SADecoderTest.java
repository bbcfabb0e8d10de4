/*
 * Tests SADecoder and CrcHelper directly, without the HTTP service: the CRC algorithm, the layout
 * of a built packet and its unpacking, the NAK sent for an answer with a bad CRC, and the
 * splitting of a large message into acknowledged parts. payment builds a small SAParam that most
 * tests reuse.
 */
package ru.galtatra.protocol.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import ru.galtatra.ServiceTestSupport;
import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.CrcHelper;
import stubs.PosTerminal;

/** The SA packet rules the exchange rests on: packing, unpacking, CRC and the NAK retry. */
public class SADecoderTest {

    /**
     * Three fields, terminal id, amount and an operation id of 1, which appear as fields 27, 0 and
     * 25 in the packet.
     */
    private static SAParam payment() {
        SAParam param = new SAParam();
        param.putString(SAParam.ID.SAF_TERMINAL_ID, "T1");
        param.putString(SAParam.ID.SAF_TRX_AMOUNT, "1500");
        param.putInteger(SAParam.ID.SAF_OPER_ID, 1);
        return param;
    }

    @Test
    public void crcIsCrc16CcittHighByteFirst() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);

        // "123456789" is the usual check string; CRC-16/CCITT with initial value 0xFFFF gives
        // 0x29B1, and the high byte comes first.
        assertArrayEquals(new byte[] {0x29, (byte) 0xB1}, CrcHelper.GetCrc16Msb(data, 0, data.length));
    }

    @Test
    public void packetCarriesFieldsInNumberOrderAndUnpacksAgain() throws Exception {
        SADecoder decoder = new SADecoder(new TcpClient(), new DeviceParameters(), "test");
        byte[] packet = decoder.makePacket(payment());

        assertEquals(PosTerminal.STX, packet[0]);
        // Bytes 1 and 2 hold the payload length, low byte first; the packet is 5 bytes longer:
        // STX, the two length bytes and two trailing bytes, read as length + 2 in the large-field
        // test.
        assertEquals(packet.length - 5, (packet[1] & 0xFF) | (packet[2] & 0xFF) << 8);
        assertEquals(0, packet[3]);
        assertEquals(Map.of(0, "1500", 25, "1", 27, "T1"),
                PosTerminal.readPacket(new java.io.ByteArrayInputStream(packet, 1, packet.length - 1)));
        SAParam unpacked = new SAParam();
        // The payload starts at offset 3, right after STX and the length.
        unpacked.init(packet, 3, packet.length - 5);
        assertEquals("T1", unpacked.getString(SAParam.ID.SAF_TERMINAL_ID));
        assertEquals(Integer.valueOf(1), unpacked.getInteger(SAParam.ID.SAF_OPER_ID));
        // An SAParam with no fields builds no packet and sets DATA_ERROR.
        assertNull(decoder.makePacket(new SAParam()));
        assertEquals(DecodeStates.DATA_ERROR, decoder.getError());
    }

    @Test
    public void answerWithBadCrcIsRefusedWithNakAndReadAgain() throws Exception {
        try (PosTerminal terminal = PosTerminal.tcp(0)) {
            // The stub spoils the CRC of its first answer, so receiveSA must send NAK and accept
            // the answer sent again.
            terminal.corruptFirstAnswer = true;
            SADecoder decoder = new SADecoder(new TcpClient(), ServiceTestSupport.parameters(terminal.getPort()), "test");
            assertTrue(decoder.init() && decoder.open());

            SAParam answer = new SAParam();
            assertEquals(DecodeStates.OK, decoder.sendSA(payment()));
            assertEquals(DecodeStates.OK, decoder.receiveSA(answer));

            assertEquals(PosTerminal.NAK, (int) terminal.controls.get(0));
            assertEquals("0", answer.getString(SAParam.ID.SAF_RESULT));
            assertEquals("1500", answer.getString(SAParam.ID.SAF_TRX_AMOUNT));
            decoder.close();
        }
    }

    @Test
    public void largeFieldsGoInAcknowledgedPartsThatEachDeclareTheirLength() throws Exception {
        SAParam large = payment();
        // Three large byte fields, 230043 bytes together, push the message far past one part.
        large.putBytes(SAParam.ID.SAF_28_NOT_USED, new byte[40000]);
        large.putBytes(SAParam.ID.SAF_29_NOT_USED, new byte[40000]);
        large.putBytes(SAParam.ID.SAF_30_NOT_USED, new byte[150043]);
        try (ServerSocket server = new ServerSocket(0)) {
            List<Integer> lengths = new CopyOnWriteArrayList<>();
            Thread acknowledger = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The stub acknowledges each part with ACK after reading SOH, two length bytes
                    // low first and length + 2 more bytes; any other first byte ends the loop.
                    while (in.read() == SADecoder.SOH) {
                        int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                        in.readFully(new byte[length + 2]);
                        lengths.add(length);
                        socket.getOutputStream().write(PosTerminal.ACK);
                    }
                } catch (IOException e) {
                    // the decoder closed the line
                }
            });
            acknowledger.start();
            SADecoder decoder = new SADecoder(new TcpClient(), ServiceTestSupport.parameters(server.getLocalPort()), "test");
            assertTrue(decoder.init() && decoder.open());

            assertEquals(DecodeStates.OK, decoder.sendSA(large));

            // Each part declares its own length, at most 65528: three full parts and a last of
            // 33533, 230117 bytes in all, covering the large fields and the rest of the message.
            assertEquals(List.of(65528, 65528, 65528, 33533), lengths);
            decoder.close();
        }
    }
}
