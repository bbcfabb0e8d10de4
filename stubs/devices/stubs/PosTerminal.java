/*
 * Stand-in for the payment terminal (POS), a device that is not rebuilt here. It speaks the SA
 * link protocol as ru.galtatra.protocol.sa.SADecoder expects it: STX, length (low, high), fields
 * (number, length low/high, data), CRC-16 of CrcHelper (high byte first); ACK, NAK and EOT bytes.
 * Each request is acknowledged and answered with a packet computed from it (operation, amount,
 * STAN, terminal id and model echoed; approval code from the request; an amount ending in 51 is
 * declined). Then it waits for the service's ACK/EOT that ends the transaction.
 * Run: PosTerminal <tcp port>   or   PosTerminal <serial device path, e.g. /dev/ttyS91>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.galtatra.util.CrcHelper;

public class PosTerminal implements AutoCloseable {

    public static final int STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15;
    public static final int AMOUNT = 0, AUTH_CODE = 13, RESPONSE_CODE = 15, OPERATION = 25, STAN = 26,
            TERMINAL_ID = 27, RESULT = 39, MODEL = 44;
    static final Charset CHARSET = Charset.forName("windows-1251");

    /** Requests received, in order. */
    public final List<Map<Integer, String>> requests = new CopyOnWriteArrayList<>();
    /** Control bytes (ACK, NAK, EOT) received from the service, in order. */
    public final List<Integer> controls = new CopyOnWriteArrayList<>();
    /** The first answer is sent with a wrong CRC once, so the service has to NAK it. */
    public volatile boolean corruptFirstAnswer;
    /** How long the terminal "works" on a request before it answers, in milliseconds. */
    public volatile long answerDelayMillis;

    private ServerSocket server;
    private volatile boolean closed;

    /** Serves the SA protocol on a TCP port of this machine (0: any free port). */
    public static PosTerminal tcp(int port) throws IOException {
        PosTerminal terminal = new PosTerminal();
        terminal.server = new ServerSocket(port);
        Thread thread = new Thread(() -> {
            while (!terminal.closed) {
                try (Socket socket = terminal.server.accept()) {
                    terminal.serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // next connection
                }
            }
        }, "pos-terminal");
        thread.setDaemon(true);
        thread.start();
        return terminal;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves the SA protocol on a serial line (the far end of a pty pair). */
    public static PosTerminal serial(String device) throws IOException {
        PosTerminal terminal = new PosTerminal();
        InputStream in = new FileInputStream(device);
        OutputStream out = new FileOutputStream(device);
        Thread thread = new Thread(() -> {
            try {
                terminal.serve(in, out);
            } catch (IOException e) {
                // line closed
            }
        }, "pos-terminal-serial");
        thread.setDaemon(true);
        thread.start();
        return terminal;
    }

    /** Reads packets until the stream ends, acknowledging and answering each request. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        int b;
        while (!closed && (b = in.read()) >= 0) {
            if (b != STX) {
                controls.add(b);
                continue;
            }
            Map<Integer, String> fields = readPacket(in);
            if (fields == null) {
                out.write(NAK);
                continue;
            }
            out.write(ACK);
            out.flush();
            requests.add(fields);
            pause(answerDelayMillis);
            Map<Integer, String> answer = answer(fields);
            byte[] packet = pack(answer);
            if (corruptFirstAnswer) {
                corruptFirstAnswer = false;
                byte[] bad = packet.clone();
                bad[bad.length - 1] ^= 0x55;
                out.write(bad);
                out.flush();
                int reply = in.read();
                controls.add(reply);
            }
            out.write(packet);
            out.flush();
        }
    }

    /** The answer to a request: echoed fields, approval and result computed from them. */
    public static Map<Integer, String> answer(Map<Integer, String> request) {
        Map<Integer, String> answer = new TreeMap<>();
        for (int id : new int[] {AMOUNT, OPERATION, STAN, TERMINAL_ID, MODEL}) {
            if (request.containsKey(id)) {
                answer.put(id, request.get(id));
            }
        }
        String amount = request.getOrDefault(AMOUNT, "");
        boolean approved = !amount.endsWith("51");
        answer.put(RESPONSE_CODE, approved ? "00" : "51");
        answer.put(RESULT, approved ? "0" : "1");
        if (approved) {
            byte[] key = (request.getOrDefault(TERMINAL_ID, "") + amount + request.getOrDefault(OPERATION, "")
                    + request.getOrDefault(STAN, "")).getBytes(CHARSET);
            byte[] crc = CrcHelper.GetCrc16Msb(key, 0, key.length);
            answer.put(AUTH_CODE, String.format("%06d", ((crc[0] & 0xFF) << 8 | (crc[1] & 0xFF)) * 7 % 1000000));
        }
        return answer;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Map<Integer, String> readPacket(InputStream in) throws IOException {
        int low = in.read(), high = in.read();
        int length = low | high << 8;
        byte[] packet = new byte[length + 5];
        packet[0] = STX;
        packet[1] = (byte) low;
        packet[2] = (byte) high;
        int offset = 3;
        while (offset < packet.length) {
            int count = in.read(packet, offset, packet.length - offset);
            if (count < 0) {
                throw new IOException("end of stream in a packet");
            }
            offset += count;
        }
        byte[] crc = CrcHelper.GetCrc16Msb(packet, 0, length + 3);
        if (crc[0] != packet[length + 3] || crc[1] != packet[length + 4]) {
            return null;
        }
        Map<Integer, String> fields = new TreeMap<>();
        for (int pos = 3; pos + 3 <= length + 3; ) {
            int id = packet[pos] & 0xFF;
            int size = (packet[pos + 1] & 0xFF) | (packet[pos + 2] & 0xFF) << 8;
            fields.put(id, new String(packet, pos + 3, size, CHARSET));
            pos += 3 + size;
        }
        return fields;
    }

    public static byte[] pack(Map<Integer, String> fields) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> field : fields.entrySet()) {
            byte[] data = field.getValue().getBytes(CHARSET);
            body.write(field.getKey());
            body.write(data.length & 0xFF);
            body.write(data.length >> 8);
            body.write(data, 0, data.length);
        }
        int length = body.size();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(STX);
        packet.write(length & 0xFF);
        packet.write(length >> 8);
        packet.write(body.toByteArray(), 0, length);
        byte[] bytes = packet.toByteArray();
        byte[] crc = CrcHelper.GetCrc16Msb(bytes, 0, bytes.length);
        packet.write(crc, 0, 2);
        return packet.toByteArray();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (server != null) {
            server.close();
        }
    }

    public static void main(String[] args) throws Exception {
        String where = args.length > 0 ? args[0] : "47657";
        PosTerminal terminal = where.startsWith("/") ? serial(where) : tcp(Integer.parseInt(where));
        System.out.println("POS terminal stand-in on " + where);
        while (true) {
            Thread.sleep(1000);
            if (!terminal.requests.isEmpty()) {
                System.out.println("request " + terminal.requests.remove(0));
            }
        }
    }
}
