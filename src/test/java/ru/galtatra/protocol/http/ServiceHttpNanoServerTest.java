/*
 * Starts the HTTP service once for the class with a TCP stub terminal and checks payments, the
 * error answers for unreachable terminals and bad requests, the status page during an exchange,
 * and the settings, OPTIONS and favicon endpoints. The static waitFor helper polls a Check every
 * 100 ms for up to 10 seconds. The other HTTP test classes share it for effects that arrive
 * asynchronously.
 */
package ru.galtatra.protocol.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.ServiceTestSupport;
import stubs.PosTerminal;

/** The HTTP service, started as ServiceMain starts it, with the terminal stand-in over IP. */
public class ServiceHttpNanoServerTest {

    private static PosTerminal terminal;

    @BeforeClass
    public static void startService() throws Exception {
        terminal = PosTerminal.tcp(0);
        // The stub listens on a free port and the service parameters point at it; both stay up for
        // every test.
        ServiceHttpNanoServer.start(ServiceTestSupport.parameters(terminal.getPort()));
    }

    @AfterClass
    public static void stopService() throws Exception {
        ServiceHttpNanoServer.stop();
        terminal.close();
    }

    @Test
    public void paymentRequestGetsTheTerminalsAnswerAndEndsWithAckEot() throws Exception {
        // controls is cleared so the ACK and EOT checked below belong to this payment.
        terminal.controls.clear();
        HttpResponse<String> response = ServiceTestSupport.post(
                ServiceTestSupport.request("0", "10000", "25", "1", "26", "77", "27", "T1"), true);

        // The same fields are passed to PosTerminal.answer to get the expected approval code,
        // which the service must pass through as field 13.
        Map<Integer, String> request = new TreeMap<>(Map.of(0, "10000", 25, "1", 26, "77", 27, "T1"));
        String approval = PosTerminal.answer(request).get(PosTerminal.AUTH_CODE);
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().startsWith("<?xml") && response.body().contains("<response>"));
        assertTrue(response.body(), response.body().contains("<field id=\"13\">" + approval + "</field>"));
        assertTrue(response.body(), response.body().contains("<field id=\"39\">0</field>"));
        // Field 44 must carry the same model string in the answer and in the request the terminal
        // received.
        assertTrue(response.body(), response.body().contains("<field id=\"44\">CON:SW:DCS;2.0.15.4;SA:;2;</field>"));
        assertEquals("CON:SW:DCS;2.0.15.4;SA:;2;", terminal.requests.get(terminal.requests.size() - 1).get(PosTerminal.MODEL));
        // ACK must come first and an EOT must follow it; they can arrive after the HTTP answer,
        // hence the polling.
        waitFor(() -> terminal.controls.indexOf(PosTerminal.ACK) >= 0
                && terminal.controls.lastIndexOf(PosTerminal.EOT) > terminal.controls.indexOf(PosTerminal.ACK));
    }

    @Test
    public void unreachableTerminalIsReportedAsDeviceError() throws Exception {
        // freePort gives a port with no listener, so the connection to the ipaddr address fails.
        String request = "<request><field id=\"25\">1</field><field id=\"0\">100</field><ipaddr>127.0.0.1:"
                + ServiceTestSupport.freePort() + "</ipaddr></request>";

        HttpResponse<String> xml = ServiceTestSupport.post(request, true);
        HttpResponse<String> html = ServiceTestSupport.post(request, false);

        assertTrue(xml.body(), xml.body().contains("<errorcode>13</errorcode>"));
        // The XML form reports errorcode 13, while the HTML form answers 404 with a DEVICE_ERROR
        // heading.
        assertEquals(404, html.statusCode());
        assertTrue(html.body(), html.body().startsWith("<h1>DEVICE_ERROR</h1>"));
    }

    @Test
    public void emptyOrBrokenRequestsAreRefused() throws Exception {
        // Four refusals: no fields gives 400 and FIELD_ERROR (errorcode 4 in XML), a cut-off
        // document gives 400 "Request Error", and a POST without a body gives 400 "Content is
        // missing".
        HttpResponse<String> noFields = ServiceTestSupport.post("<request></request>", false);
        HttpResponse<String> noFieldsXml = ServiceTestSupport.post("<request></request>", true);
        HttpResponse<String> broken = ServiceTestSupport.post("<request><field id=\"25\">1</fie", false);
        HttpResponse<String> noBody = ServiceTestSupport.send("POST", "/", null);

        assertEquals(400, noFields.statusCode());
        assertTrue(noFields.body(), noFields.body().startsWith("<h1>FIELD_ERROR</h1>"));
        assertTrue(noFieldsXml.body(), noFieldsXml.body().contains("<errorcode>4</errorcode>"));
        assertEquals(400, broken.statusCode());
        assertTrue(broken.body(), broken.body().contains("Request Error"));
        assertEquals(400, noBody.statusCode());
        assertTrue(noBody.body(), noBody.body().contains("Content is missing"));
    }

    @Test
    public void statusShowsWorkAndActiveWhileAnExchangeRuns() throws Exception {
        // WORK is the idle status; ACTIVE must appear while an exchange runs.
        assertTrue(ServiceTestSupport.send("GET", "/", null).body().contains("WORK"));

        // A 3 second delay keeps the exchange in progress long enough to see ACTIVE; finally
        // resets it because the terminal is shared by the class.
        terminal.answerDelayMillis = 3000;
        try {
            CompletableFuture<HttpResponse<String>> payment = CompletableFuture.supplyAsync(() -> {
                try {
                    return ServiceTestSupport.post(ServiceTestSupport.request("0", "500", "25", "1"), true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            waitFor(() -> ServiceTestSupport.send("GET", "/", null).body().contains("ACTIVE"));
            assertEquals(200, ServiceTestSupport.send("GET", "/", null).statusCode());
            assertTrue(payment.get().body().contains("<field id=\"39\">0</field>"));
        } finally {
            terminal.answerDelayMillis = 0;
        }
    }

    @Test
    public void smallEndpointsAnswer() throws Exception {
        HttpResponse<String> settings = ServiceTestSupport.send("GET", "/settings", null);
        // An OPTIONS request with an Origin header must get CORS headers allowing any origin and
        // the four methods.
        HttpResponse<String> options = ServiceTestSupport.send("OPTIONS", "/", null, "Origin", "http://cashier.local");
        // Range bytes=2-5 is inclusive, so the 206 answer must carry four bytes, matching
        // copyOfRange(2, 6) of favicon.ico in the working folder.
        HttpResponse<byte[]> icon = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + ServiceTestSupport.PORT + "/favicon.ico"))
                        .header("Range", "bytes=2-5").build(), HttpResponse.BodyHandlers.ofByteArray());

        assertTrue(settings.body(), settings.body().contains("/settings"));
        assertEquals(200, options.statusCode());
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("OPTIONS, GET, POST, PUT", options.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        assertEquals(206, icon.statusCode());
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(Paths.get("favicon.ico")), 2, 6), icon.body());
    }

    /**
     * Lets a condition throw, so checks can make HTTP calls.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Returns as soon as check is true, otherwise retries every 100 ms and fails with "timed out"
     * once 10 seconds pass.
     */
    public static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
