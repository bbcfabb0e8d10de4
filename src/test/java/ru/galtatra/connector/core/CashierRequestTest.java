/*
 * Tests the cashier dialog against a local CashierWindow stub. Each forced-request code the stub
 * answers with must map to a result code in the answer and reset the forced-request flag to 0.
 * With nothing listening, the answer must still copy the request's identifiers and carry result 3.
 * Both tests use the same three-field request from request().
 */
package ru.galtatra.connector.core;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

import ru.galtatra.ServiceTestSupport;
import ru.galtatra.protocol.sa.SAParam;
import stubs.CashierWindow;

/** The rules of the cashier dialog: forced-request codes and the prefilled answer. */
public class CashierRequestTest {

    private static SAParam request() {
        SAParam request = new SAParam();
        request.putString(SAParam.ID.SAF_OPER_ID, "52");
        request.putString(SAParam.ID.SAF_STAN, "12");
        request.putString(SAParam.ID.SAF_TERMINAL_ID, "T1");
        return request;
    }

    @Test
    public void forcedRequestCodesSetTheAnswersResult() throws Exception {
        try (CashierWindow window = new CashierWindow(0)) {
            CashierRequest cashier = new CashierRequest(new InetSocketAddress("127.0.0.1", window.getPort()), 1);
            // Pairs of the code the stub answers with and the expected SAF_RESULT: 16 gives 2, 32
            // gives 1, 64 gives 3.
            String[][] cases = {{"16", "2"}, {"32", "1"}, {"64", "3"}};
            for (String[] codeAndResult : cases) {
                // The stub's event is set before each call, so every case sees its own code.
                window.event = codeAndResult[0];
                SAParam request = request();
                // A fresh request and response per case keep one case's result from leaking into
                // the next.
                SAParam response = new SAParam();

                cashier.start(request, response);

                assertEquals(codeAndResult[1], response.getString(SAParam.ID.SAF_RESULT));
                assertEquals("0", response.getString(SAParam.ID.SAF_FORCED_REQUEST));
            }
        }
    }

    @Test
    public void withoutAWindowTheAnswerIsPrefilledAndFailed() {
        // freePort returns a port that was just released, so nothing is expected to accept the
        // connection.
        CashierRequest cashier = new CashierRequest(new InetSocketAddress("127.0.0.1", ServiceTestSupport.freePort()), 1);
        SAParam response = new SAParam();

        cashier.start(request(), response);

        assertEquals("52", response.getString(SAParam.ID.SAF_OPER_ID));
        assertEquals("12", response.getString(SAParam.ID.SAF_STAN));
        assertEquals("T1", response.getString(SAParam.ID.SAF_TERMINAL_ID));
        // CMD_MODE1 is set to 1 even though no window answered.
        assertEquals(Integer.valueOf(1), response.getInteger(SAParam.ID.SAF_CMD_MODE1));
        assertEquals("3", response.getString(SAParam.ID.SAF_RESULT));
    }
}
