/*
 * Runs the service with a COM connection over a pty pair made by socat, with the stub terminal on
 * the far pty and a stub cashier window listening for dialogs. One service, terminal and window
 * serve every test in the class; the After method resets the terminal's flags and queued custom
 * commands so one test's setup does not carry into the next. Tests cover payments on the serial
 * line, a bad port name, packets the terminal sends unasked, cashier requests, custom commands
 * that reach a TCP host, and EOT ending a request.
 */
package ru.galtatra.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.ServiceTestSupport;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import stubs.CashierWindow;
import stubs.PosTerminal;

/**
 * The service started with a COM connection (a socat pty pair linked as /dev/ttyS90 and
 * /dev/ttyS91), the terminal stand-in on the far end and the cashier window stand-in.
 */
public class SerialTerminalTest {

    private static Process socat;
    private static PosTerminal terminal;
    private static CashierWindow window;

    @BeforeClass
    public static void startService() throws Exception {
        // The two pty links appear only once socat is running, so the loop polls for both for up
        // to 10 seconds before the stub opens its end.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyS90", "pty,raw,echo=0,link=/dev/ttyS91").start();
        long end = System.currentTimeMillis() + 10000;
        while (!(new File("/dev/ttyS90").exists() && new File("/dev/ttyS91").exists())) {
            assertTrue("socat did not link the ptys", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        terminal = PosTerminal.serial("/dev/ttyS91");
        window = new CashierWindow(0);
        // The terminal port of 0 goes unused, since the connection is switched to COM on the next
        // lines.
        ServiceParameters parameters = ServiceTestSupport.parameters(0);
        parameters.setConnection(DeviceParameters.Connection.COM);
        parameters.setComPort("/dev/ttyS90");
        // Cashier dialogs are sent to the window's port.
        parameters.setIpAddressGUI(new InetSocketAddress("127.0.0.1", window.getPort()));
        parameters.setWaitPacket(2);
        ServiceHttpNanoServer.start(parameters);
    }

    @AfterClass
    public static void stopService() throws Exception {
        // The service stops first, then the window and terminal, then socat, whose exit is
        // awaited.
        ServiceHttpNanoServer.stop();
        window.close();
        terminal.close();
        socat.destroy();
        socat.waitFor();
    }

    @After
    public void resetTerminal() {
        terminal.cashierRequest = false;
        terminal.eotInsteadOfAnswer = false;
        terminal.customCommands.clear();
    }

    /**
     * Posts a payment for terminal T7 with the given amount in field 0, asking for the XML answer.
     */
    private static HttpResponse<String> pay(String amount) throws Exception {
        return ServiceTestSupport.post(ServiceTestSupport.request("0", amount, "25", "1", "27", "T7"), true);
    }

    @Test
    public void paymentRunsOverTheSerialPortThatTheDeviceLoopHolds() throws Exception {
        HttpResponse<String> response = pay("2500");

        assertTrue(response.body(), response.body().contains("<field id=\"39\">0</field>"));
        assertTrue(response.body(), response.body().contains("<field id=\"0\">2500</field>"));
    }

    @Test
    public void requestNamingAMissingPortGetsDeviceError() throws Exception {
        // The ncom element names a port that does not exist; false asks for HTML, where the
        // apostrophe comes back escaped as &#39;.
        HttpResponse<String> response = ServiceTestSupport.post(
                "<request><field id=\"25\">1</field><ncom>/dev/ttyS99</ncom></request>", false);

        assertTrue(response.body(), response.body().contains("Can&#39;t open device /dev/ttyS99"));
    }

    @Test
    public void deviceLoopAcknowledgesWaitPacketsAndServesCashierRequests() throws Exception {
        // Answers are counted from here because earlier tests left theirs in the shared list.
        int answers = terminal.commandAnswers.size();
        terminal.controls.clear();
        // The terminal sends two packets unasked: operation 21 must be acknowledged with ACK, and
        // operation 52 for T8 must open a window dialog and get an answer with FORCED_REQUEST "1".
        terminal.push(new TreeMap<>(Map.of(PosTerminal.OPERATION, "21")));
        terminal.push(new TreeMap<>(Map.of(PosTerminal.OPERATION, "52", PosTerminal.TERMINAL_ID, "T8")));

        ServiceHttpNanoServerTest.waitFor(() -> terminal.commandAnswers.size() > answers);
        assertEquals(PosTerminal.ACK, (int) terminal.controls.get(0));
        assertEquals("T8", window.dialogs.get(window.dialogs.size() - 1).get(PosTerminal.TERMINAL_ID));
        assertEquals("1", terminal.commandAnswers.get(answers).get(PosTerminal.FORCED_REQUEST));
        terminal.push(new TreeMap<>(Map.of(PosTerminal.OPERATION, "1", PosTerminal.RESULT, "0")));
    }

    @Test
    public void cashierRequestsGoToTheWindow() throws Exception {
        // With cashierRequest set, the terminal asks a cashier request mid-payment, and its answer
        // must carry the paying terminal id T7; an HTTP request with operation 52 for T9 goes to
        // the window and comes back with field 43 set to 1.
        terminal.cashierRequest = true;
        int answers = terminal.commandAnswers.size();

        HttpResponse<String> duringPayment = pay("300");
        HttpResponse<String> asRequest = ServiceTestSupport.post(ServiceTestSupport.request("25", "52", "27", "T9"), true);

        assertTrue(duringPayment.body(), duringPayment.body().contains("<field id=\"39\">0</field>"));
        assertEquals("T7", terminal.commandAnswers.get(answers).get(PosTerminal.TERMINAL_ID));
        assertEquals("T9", window.dialogs.get(window.dialogs.size() - 1).get(PosTerminal.TERMINAL_ID));
        assertEquals(200, asRequest.statusCode());
        assertTrue(asRequest.body(), asRequest.body().contains("<field id=\"43\">1</field>"));
    }

    @Test
    public void customCommandsUseTheHostConnectionAndTheExchangeGoesOn() throws Exception {
        // A local server on a free port plays the host: it reads one chunk of up to 64 bytes and
        // writes it back prefixed with "echo ".
        try (ServerSocket host = new ServerSocket(0)) {
            Thread echo = new Thread(() -> {
                try (Socket socket = host.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buffer = new byte[64];
                    int count = in.read(buffer);
                    out.write(("echo " + new String(buffer, 0, count)).getBytes());
                } catch (Exception e) {
                    // the test fails on the answers below
                }
            });
            echo.start();
            // Four commands run during the payment, with modes 16 (with the host address), 18
            // (with data hello), 17 and 50; each must answer result 0, and the third answer, for
            // mode 17, must carry "echo hello".
            terminal.customCommands.addAll(List.of(
                    Map.of(PosTerminal.CMD_MODE2, "16", PosTerminal.CMD_ADDRESS, "127.0.0.1:" + host.getLocalPort()),
                    Map.of(PosTerminal.CMD_MODE2, "18", PosTerminal.CMD_DATA, "hello"),
                    Map.of(PosTerminal.CMD_MODE2, "17"),
                    Map.of(PosTerminal.CMD_MODE2, "50")));
            int answers = terminal.commandAnswers.size();

            HttpResponse<String> response = pay("400");

            assertTrue(response.body(), response.body().contains("<field id=\"39\">0</field>"));
            // subList from the count taken before the payment picks out just this test's four
            // answers.
            List<Map<Integer, String>> got = terminal.commandAnswers.subList(answers, answers + 4);
            for (Map<Integer, String> answer : got) {
                assertEquals(answer.toString(), "0", answer.get(PosTerminal.RESULT));
            }
            assertEquals("echo hello", got.get(2).get(PosTerminal.CMD_DATA));
        }
    }

    @Test
    public void unknownCustomCommandEndsTheExchangeAsItsAnswer() throws Exception {
        // The unknown mode 99 ends the exchange, and the response reports it in field 47.
        terminal.customCommands.add(Map.of(PosTerminal.CMD_MODE2, "99"));

        HttpResponse<String> response = pay("500");

        assertTrue(response.body(), response.body().contains("<field id=\"47\">99</field>"));
    }

    @Test
    public void eotFromTheTerminalEndsTheRequest() throws Exception {
        // When the terminal answers with EOT instead of a packet, the request ends with errorcode
        // 17.
        terminal.eotInsteadOfAnswer = true;

        HttpResponse<String> response = pay("600");

        assertTrue(response.body(), response.body().contains("<errorcode>17</errorcode>"));
    }
}
