/*
 * Stand-in for the payment terminal (POS), a device that is not rebuilt here. It speaks the SA
 * link protocol as ru.galtatra.protocol.sa.SADecoder expects it: STX, length (low, high), fields
 * (number, length low/high, data), CRC-16 of CrcHelper (high byte first); ACK, NAK and EOT bytes.
 * Each request is acknowledged and answered with a packet computed from it (operation, amount,
 * STAN, terminal id and model echoed; approval code from the request; an amount ending in 51 is
 * declined; a slip number). Then it waits for the service's ACK/EOT that ends the transaction; a
 * packet re-sent meanwhile is acknowledged only. Before answering it can send wait packets (21),
 * a cashier request (52) and custom commands (63), or end with EOT; between requests, packets
 * pushed by push() go out as the terminal's own.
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.galtatra.util.CrcHelper;

public class PosTerminal implements AutoCloseable {

    public static final int STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15;
    public static final int AMOUNT = 0, AUTH_CODE = 13, RESPONSE_CODE = 15, OPERATION = 25, STAN = 26,
            TERMINAL_ID = 27, RESULT = 39, SLIP = 41, FORCED_REQUEST = 43, MODEL = 44, CMD_MODE2 = 47,
            CMD_ADDRESS = 48, CMD_DATA = 49;
    static final Charset CHARSET = Charset.forName("windows-1251");
    private static final Object BAD_CRC = new Object();
    private static final long WAIT = 20000;

    /** Requests received, in order. */
    public final List<Map<Integer, String>> requests = new CopyOnWriteArrayList<>();
    /** Packets that came again while the terminal waited for the end of its transaction. */
    public final List<Map<Integer, String>> repeats = new CopyOnWriteArrayList<>();
    /** Answers of the cashier (to its cashier requests) and of custom commands, in order. */
    public final List<Map<Integer, String>> commandAnswers = new CopyOnWriteArrayList<>();
    /** Control bytes (ACK, NAK, EOT) received from the service, in order. */
    public final List<Integer> controls = new CopyOnWriteArrayList<>();
    /** The first answer is sent with a wrong CRC once, so the service has to NAK it. */
    public volatile boolean corruptFirstAnswer;
    /** How long the terminal "works" on a request before it answers, in milliseconds. */
    public volatile long answerDelayMillis;
    /** Wait packets sent before each answer. */
    public volatile int waitPackets;
    /** A cashier request (52) is sent before each answer. */
    public volatile boolean cashierRequest;
    /** Custom commands (63) sent before each answer: their SAF_CMD_MODE2 and other fields. */
    public final List<Map<Integer, String>> customCommands = new CopyOnWriteArrayList<>();
    /** The terminal ends each request with EOT instead of an answer. */
    public volatile boolean eotInsteadOfAnswer;

    private final BlockingQueue<Object> incoming = new LinkedBlockingQueue<>();
    private final BlockingQueue<Map<Integer, String>> outbox = new LinkedBlockingQueue<>();
    private final AtomicInteger slips = new AtomicInteger();
    private ServerSocket server;
    private volatile boolean closed;

    /** Serves the SA protocol on a TCP port of this machine (0: any free port). */
    public static PosTerminal tcp(int port) throws IOException {
        PosTerminal terminal = new PosTerminal();
        terminal.server = new ServerSocket(port);
        daemon("pos-terminal", () -> {
            while (!terminal.closed) {
                try (Socket socket = terminal.server.accept()) {
                    terminal.serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // next connection
                }
            }
        });
        return terminal;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves the SA protocol on a serial line (the far end of a pty pair). */
    public static PosTerminal serial(String device) throws IOException {
        return over(new FileInputStream(device), new FileOutputStream(device));
    }

    /** Serves the SA protocol on a line given as its two streams (a Bluetooth or USB link). */
    public static PosTerminal over(InputStream in, OutputStream out) {
        PosTerminal terminal = new PosTerminal();
        daemon("pos-terminal-line", () -> {
            try {
                terminal.serve(in, out);
            } catch (IOException e) {
                // line closed
            }
        });
        return terminal;
    }

    /** Sends a packet of the terminal's own (a command or an answer) when no request is pending. */
    public void push(Map<Integer, String> packet) {
        outbox.add(packet);
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves one connection until its stream ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        incoming.clear();
        boolean[] ended = {false};
        daemon("pos-terminal-reader", () -> {
            try {
                int b;
                while ((b = in.read()) >= 0) {
                    if (b == STX) {
                        Map<Integer, String> packet = readPacket(in);
                        incoming.add(packet == null ? BAD_CRC : packet);
                    } else {
                        incoming.add(b);
                    }
                }
            } catch (IOException e) {
                // connection closed
            }
            ended[0] = true;
        });
        boolean answered = false;
        while (!closed && !(ended[0] && incoming.isEmpty())) {
            Map<Integer, String> own = answered ? null : outbox.poll();
            if (own != null) {
                answered = !sendOwn(out, own);
                continue;
            }
            Object event = poll(100);
            if (event == BAD_CRC) {
                write(out, new byte[] {NAK});
            } else if (event instanceof Integer) {
                controls.add((Integer) event);
                answered &= (Integer) event != EOT;
            } else if (event != null) {
                @SuppressWarnings("unchecked")
                Map<Integer, String> packet = (Map<Integer, String>) event;
                write(out, new byte[] {ACK});
                if (answered) {
                    repeats.add(packet);
                } else {
                    requests.add(packet);
                    answered = handle(out, packet);
                }
            }
        }
    }

    /** @return true if the request got an answer that the service still has to end */
    private boolean handle(OutputStream out, Map<Integer, String> request) throws IOException {
        if (eotInsteadOfAnswer) {
            write(out, new byte[] {EOT});
            return false;
        }
        for (int i = 0; i < waitPackets; i++) {
            sendOwn(out, new TreeMap<>(Map.of(OPERATION, "21")));
        }
        if (cashierRequest) {
            Map<Integer, String> command = new TreeMap<>(Map.of(OPERATION, "52", FORCED_REQUEST, "1"));
            command.put(TERMINAL_ID, request.getOrDefault(TERMINAL_ID, "T0"));
            sendOwn(out, command);
        }
        for (Map<Integer, String> custom : customCommands) {
            Map<Integer, String> command = new TreeMap<>(custom);
            command.put(OPERATION, "63");
            if (!sendOwn(out, command)) {
                return true;
            }
        }
        pause(answerDelayMillis);
        Map<Integer, String> answer = answer(request);
        answer.put(SLIP, String.valueOf(slips.incrementAndGet()));
        byte[] packet = pack(answer);
        if (corruptFirstAnswer) {
            corruptFirstAnswer = false;
            byte[] bad = packet.clone();
            bad[bad.length - 1] ^= 0x55;
            write(out, bad);
            controls.add(awaitControl());
        }
        write(out, packet);
        return true;
    }

    /**
     * Sends a packet of the terminal. A command (21, 52, 63 with 16, 17, 18 or 50) waits for the
     * service's ACK; a cashier request and a custom command then wait for the answer packet and
     * acknowledge it. Any other packet is an answer.
     *
     * @return true for a command, false for an answer that the service still has to end
     */
    private boolean sendOwn(OutputStream out, Map<Integer, String> packet) throws IOException {
        write(out, pack(packet));
        String operation = packet.get(OPERATION);
        boolean executed = "63".equals(operation) && "16 17 18 50".contains(String.valueOf(packet.get(CMD_MODE2)));
        if (!"21".equals(operation) && !"52".equals(operation) && !executed) {
            return false;
        }
        if (!"63".equals(operation) || !"17".equals(packet.get(CMD_MODE2))) {
            controls.add(awaitControl());
        }
        if (!"21".equals(operation)) {
            Object answer = poll(WAIT);
            while (answer instanceof Integer) {
                controls.add((Integer) answer);
                answer = poll(WAIT);
            }
            if (answer instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<Integer, String> fields = (Map<Integer, String>) answer;
                commandAnswers.add(fields);
                write(out, new byte[] {ACK});
            }
        }
        return true;
    }

    private Object poll(long millis) {
        try {
            return incoming.poll(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private int awaitControl() {
        Object event = poll(WAIT);
        return event instanceof Integer ? (Integer) event : -1;
    }

    private static void write(OutputStream out, byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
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
