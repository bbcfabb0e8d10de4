/*
 * Test helpers shared across test classes: one free port picked per JVM for the service under
 * test, builders for service parameters and request XML, and an HTTP client that sends bodies in
 * windows-1251 and decodes answers in the same charset. The static initializer points the service
 * log at target/test-logs, so the first use of any member redirects logging before tests write
 * lines.
 */
package ru.galtatra;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.logging.Log;

/** Shared by the tests: the service port of this JVM and a small HTTP client. */
public final class ServiceTestSupport {

    /** The service port of the tests that start the server in this JVM. */
    public static final int PORT = freePort();

    public static final Charset CP1251 = Charset.forName("windows-1251");

    /**
     * One client serves all requests; its 5-second timeout only bounds connecting, and send gives
     * each request its own 60-second limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    static {
        Log.getInstance().setLogPath("target/test-logs");
    }

    private ServiceTestSupport() {
    }

    public static int freePort() {
        // Port 0 lets the system choose a free port, which is released when the socket closes;
        // another process could take it before the service binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ServiceParameters parameters(int terminalPort) {
        ServiceParameters parameters = new ServiceParameters();
        // The service listens on the JVM-wide PORT, while the terminal is reached over IP on the
        // given local port.
        parameters.setServerPort(PORT);
        parameters.setConnection(DeviceParameters.Connection.IP);
        parameters.setIpAddress(new InetSocketAddress("127.0.0.1", terminalPort));
        parameters.setWaitPacket(10);
        return parameters;
    }

    public static String request(String... fields) {
        StringBuilder xml = new StringBuilder("<request>");
        // Arguments come as id, value pairs; a trailing odd argument is ignored and values are
        // inserted without escaping. Example: request("0", "100") gives <request><field
        // id="0">100</field></request>.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            xml.append("<field id=\"").append(fields[i]).append("\">").append(fields[i + 1]).append("</field>");
        }
        return xml.append("</request>").toString();
    }

    public static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path))
                .timeout(Duration.ofSeconds(60))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, CP1251));
        // Headers also come as name, value pairs and are added only when some are given.
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(CP1251));
    }

    public static HttpResponse<String> post(String xml, boolean acceptXml) throws Exception {
        // With acceptXml the Accept header asks for text/xml; without it no Accept header is sent.
        return acceptXml
                ? send("POST", "/", xml, "Content-Type", "text/xml; charset=windows-1251", "Accept", "text/xml")
                : send("POST", "/", xml, "Content-Type", "text/xml; charset=windows-1251");
    }
}
