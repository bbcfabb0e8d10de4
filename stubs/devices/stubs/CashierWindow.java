/*
 * Stand-in for the cashier's window (the "GUI" program at IPADDRESSGUI), another program that is
 * not rebuilt here. A TCP server: it reads the <dialog> that GUIXmlDialog writes and answers with
 * a <dialog> built from it: operation, STAN and terminal id echoed, result 0, and the cashier's
 * event (SAF_FORCED_REQUEST, 1 = OK unless set otherwise).
 * Run: CashierWindow <tcp port>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CashierWindow implements AutoCloseable {

    private static final Pattern FIELD = Pattern.compile("<field id=\"(\\d+)\"( hex=\"true\")?>([^<]*)</field>");

    /** Dialogs received, as field number - text (hex fields decoded). */
    public final List<Map<Integer, String>> dialogs = new CopyOnWriteArrayList<>();
    /** The cashier's event sent back in SAF_FORCED_REQUEST. */
    public volatile String event = "1";

    private final ServerSocket server;

    public CashierWindow(int port) throws IOException {
        server = new ServerSocket(port);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // next dialog
                }
            }
        }, "cashier-window");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            text.write(b);
            if (b == '>' && text.toString(PosTerminal.CHARSET).endsWith("</dialog>")) {
                break;
            }
        }
        Map<Integer, String> fields = new TreeMap<>();
        Matcher matcher = FIELD.matcher(text.toString(PosTerminal.CHARSET));
        while (matcher.find()) {
            String value = matcher.group(3);
            if (matcher.group(2) != null) {
                byte[] bytes = new byte[value.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
                }
                value = new String(bytes, PosTerminal.CHARSET);
            }
            fields.put(Integer.parseInt(matcher.group(1)), value);
        }
        dialogs.add(fields);
        StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?><dialog>");
        for (int id : new int[] {PosTerminal.OPERATION, PosTerminal.STAN, PosTerminal.TERMINAL_ID}) {
            if (fields.containsKey(id)) {
                reply.append("<field id=\"").append(id).append("\">").append(fields.get(id)).append("</field>");
            }
        }
        reply.append("<field id=\"39\">0</field><field id=\"43\">").append(event).append("</field></dialog>");
        out.write(reply.toString().getBytes(PosTerminal.CHARSET));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        CashierWindow window = new CashierWindow(args.length > 0 ? Integer.parseInt(args[0]) : 47658);
        System.out.println("Cashier window stand-in on " + window.getPort());
        while (true) {
            Thread.sleep(1000);
            if (!window.dialogs.isEmpty()) {
                System.out.println("dialog " + window.dialogs.remove(0));
            }
        }
    }
}
