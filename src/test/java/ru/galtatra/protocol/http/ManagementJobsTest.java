/*
 * Runs the HTTP service against a TCP stub terminal and exercises the jobs beside plain payments:
 * the PUT restart, the Sender client, closing a running exchange, the confirmation counter kept in
 * cod.dat, session-controlled repeats and the functionality answer. Each test starts the service
 * itself after adjusting the parameters, and the After method stops it before closing the
 * terminal. Some tests point user.home or user.dir at a temporary folder and restore them in
 * finally, so files land outside the real home and later tests see the usual folders.
 */
package ru.galtatra.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galtatra.ServiceTestSupport;
import ru.galtatra.http.HTTPResponse;
import ru.galtatra.http.Sender;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.logging.Log;
import stubs.PosTerminal;

/** The running service's management jobs and its client library. */
public class ManagementJobsTest {

    /**
     * Gives each test a fresh folder for the redirected user.home and user.dir, deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PosTerminal terminal;
    private ServiceParameters parameters;

    @Before
    public void startTerminal() throws Exception {
        // Port 0 lets the stub pick a free port, which the parameters then point the service at.
        terminal = PosTerminal.tcp(0);
        parameters = ServiceTestSupport.parameters(terminal.getPort());
    }

    @After
    public void stop() throws Exception {
        // Stopping the service first ends any exchange before the terminal socket goes away.
        ServiceHttpNanoServer.stop();
        terminal.close();
    }

    /**
     * Posts fields 0=700 and 25=1 with the given terminal id in field 27; extra is raw XML added
     * inside the request, such as a sessionID element. The true flag asks for the XML answer form,
     * as the paired posts in ServiceHttpNanoServerTest show.
     */
    private static HttpResponse<String> pay(String terminalId, String extra) throws Exception {
        return ServiceTestSupport.post("<request><field id=\"0\">700</field><field id=\"25\">1</field><field id=\"27\">"
                + terminalId + "</field>" + extra + "</request>", true);
    }

    @Test
    public void putRestartsTheSchedulerWhichClearsOldLogs() throws Exception {
        ServiceHttpNanoServer.start(parameters);
        // The file is made 40 days old so that the cleanup the restart starts removes it; the
        // setLastModified result is asserted because an unchanged date would leave the file and
        // the test would time out.
        File old = new File(Log.getInstance().getLogFolder(), "dc_2000-01-01.log");
        Files.writeString(old.toPath(), "old");
        assertTrue(old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40)));

        Sender.setAddress("127.0.0.1:" + ServiceTestSupport.PORT);
        HTTPResponse response = Sender.methodPut("/");

        assertEquals(200, response.getCode());
        // Deletion happens asynchronously, so the test polls for up to 10 seconds.
        ServiceHttpNanoServerTest.waitFor(() -> !old.exists());
    }

    @Test
    public void senderPostsRequestsAndReadsAnswers() throws Exception {
        ServiceHttpNanoServer.start(parameters);
        Sender.setAddress("127.0.0.1:" + ServiceTestSupport.PORT);

        // sendFile posts raw CP1251 bytes; the three calls cover a payment, a GET, and a POST
        // refused with 400 because TerminalId is missing.
        HTTPResponse payment = Sender.sendFile(ServiceTestSupport.request("0", "900", "25", "1").getBytes(ServiceTestSupport.CP1251));
        HTTPResponse settings = Sender.methodGet("/settings");
        HTTPResponse refused = Sender.methodPost("/command/closeOpenConnection");

        assertEquals(200, payment.getCode());
        assertTrue(payment.getBody(), payment.getBody().contains("<field id=\"0\">900</field>"));
        assertEquals("OK", settings.getMessage());
        assertTrue(settings.getBody(), settings.getBody().contains("/settings"));
        assertEquals(400, refused.getCode());
        assertTrue(refused.getBody(), refused.getBody().contains("TerminalId is missing"));
    }

    @Test
    public void closeOpenConnectionCancelsTheTerminalsExchange() throws Exception {
        ServiceHttpNanoServer.start(parameters);
        // A 5 second answer delay keeps the exchange running long enough for the close requests.
        terminal.answerDelayMillis = 5000;
        CompletableFuture<HttpResponse<String>> payment = CompletableFuture.supplyAsync(() -> {
            try {
                return pay("T3", "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Waiting for ACTIVE on the status page makes sure the exchange has started before it is
        // closed.
        ServiceHttpNanoServerTest.waitFor(() -> ServiceTestSupport.send("GET", "/", null).body().contains("ACTIVE"));

        // Three cases: a running terminal id gives 200, an unknown one 404, and no TerminalId 400.
        HttpResponse<String> close = ServiceTestSupport.send("POST", "/command/closeOpenConnection?TerminalId=T3", null);
        HttpResponse<String> unknown = ServiceTestSupport.send("POST", "/command/closeOpenConnection?TerminalId=T404", null);
        HttpResponse<String> missing = ServiceTestSupport.send("POST", "/command/closeOpenConnection", null);

        assertEquals(200, close.statusCode());
        assertTrue(close.body(), close.body().contains("Close exchange tid: T3"));
        // The cancelled payment must come back with errorcode 15, and the terminal must receive
        // EOT.
        assertTrue(payment.get().body(), payment.get().body().contains("<errorcode>15</errorcode>"));
        ServiceHttpNanoServerTest.waitFor(() -> terminal.controls.contains(PosTerminal.EOT));
        // Once closed, T3 has no exchange, so a second close gets 404.
        assertEquals(404, ServiceTestSupport.send("POST", "/command/closeOpenConnection?TerminalId=T3", null).statusCode());
        assertEquals(404, unknown.statusCode());
        assertEquals(400, missing.statusCode());
    }

    @Test
    public void confirmedOperationGoesWithTheNextRequestAndSurvivesARestart() throws Exception {
        String home = System.getProperty("user.home");
        // cod.dat is written under user.home, so it goes to the temporary folder, and the restart
        // below must read it from there.
        System.setProperty("user.home", folder.getRoot().getPath());
        try {
            parameters.setConfirm(true);
            ServiceHttpNanoServer.start(parameters);
            pay("T11", "");
            pay("T11", "");
            ServiceHttpNanoServer.stop();
            assertTrue(new File(folder.getRoot(), "cod.dat").exists());
            // The new service runs from new ServiceParameters built from the old ones, and cod.dat
            // is the file the test checks to carry the state across.
            ServiceHttpNanoServer.start(new ServiceParameters(parameters));
            pay("T11", "");
        } finally {
            System.setProperty("user.home", home);
        }

        // Fields 41 and 42 count 0 then 1 across the first two requests, and field 41 is 2 after
        // the restart, so the count was restored rather than reset.
        assertEquals("0", terminal.requests.get(0).get(41));
        assertEquals("0", terminal.requests.get(0).get(42));
        assertEquals("1", terminal.requests.get(1).get(41));
        assertEquals("1", terminal.requests.get(1).get(42));
        assertEquals("2", terminal.requests.get(2).get(41));
    }

    @Test
    public void controlledSessionIsConfirmedRepeatedThenEnded() throws Exception {
        // Session control with a timeout of 1; the repeat, end and late cases below depend on it.
        parameters.setControlSendData(true);
        parameters.setControlSendDataTimeout(1);
        ServiceHttpNanoServer.start(parameters);

        HttpResponse<String> first = pay("T12", "<sessionID>S1</sessionID>");
        // After the first answer the terminal gets ACK but no EOT, so the session stays open for a
        // repeat.
        ServiceHttpNanoServerTest.waitFor(() -> terminal.controls.contains(PosTerminal.ACK));
        assertFalse(terminal.controls.contains(PosTerminal.EOT));
        // A repeat of S1 is served as one terminal repeat, answered with errorcode 0, and then the
        // terminal gets EOT.
        HttpResponse<String> repeat = pay("T12", "<sessionID>S1</sessionID>");
        ServiceHttpNanoServerTest.waitFor(() -> terminal.controls.contains(PosTerminal.EOT));
        // A third S1 request, and a late S2 request after the timeout, both get "Session ID
        // ended." without reaching the terminal, which is why only 2 requests are recorded.
        HttpResponse<String> ended = pay("T12", "<sessionID>S1</sessionID>");

        pay("T12", "<sessionID>S2</sessionID>");
        Thread.sleep(4500); // the timeout, checked once a second
        HttpResponse<String> late = pay("T12", "<sessionID>S2</sessionID>");

        assertTrue(first.body(), first.body().contains("<field id=\"39\">0</field>"));
        assertEquals(1, terminal.repeats.size());
        assertTrue(repeat.body(), repeat.body().contains("<errorcode>0</errorcode>"));
        assertTrue(ended.body(), ended.body().contains("Session ID ended."));
        assertTrue(late.body(), late.body().contains("Session ID ended."));
        assertEquals(2, terminal.requests.size());
    }

    @Test
    public void terminalFunctionalityIsAnsweredFromTheFile() throws Exception {
        parameters.setFlagFunc(true);
        ServiceHttpNanoServer.start(parameters);
        String request = ServiceTestSupport.request("25", "26", "45", "2", "27", "T13");

        // With user.dir at the working folder the answer must carry field 44 as FAN:SALE;REFUND;.
        HttpResponse<String> fromFile = ServiceTestSupport.post(request, true);
        String installFolder = System.getProperty("user.dir");
        // With user.dir at a folder holding an empty terminalfunctionality.xml, the second request
        // must get errorcode 17, the result the terminal's EOT gives; the terminal records only
        // one of the two posts.
        System.setProperty("user.dir", folder.getRoot().getPath());
        Files.writeString(folder.getRoot().toPath().resolve("terminalfunctionality.xml"), "<terminalfunctionality/>");
        terminal.eotInsteadOfAnswer = true;
        HttpResponse<String> fromTerminal;
        try {
            fromTerminal = ServiceTestSupport.post(request, true);
        } finally {
            System.setProperty("user.dir", installFolder);
        }

        assertTrue(fromFile.body(), fromFile.body().contains("<field id=\"44\">FAN:SALE;REFUND;</field>"));
        assertEquals(1, terminal.requests.size());
        assertEquals(200, fromTerminal.statusCode());
        assertTrue(fromTerminal.body(), fromTerminal.body().contains("<errorcode>17</errorcode>"));
    }
}
