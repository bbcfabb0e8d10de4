/*
 * Sends HTTP requests to one host and port kept in static fields and wraps the status code, status
 * message and body in an HTTPResponse, or returns null when the exchange fails. sendFile posts a
 * raw byte body declared as XML, while method sends a bodiless request of any verb to a path under
 * the same address. Both read the normal response stream first and, when it yields nothing, log
 * the status and read the error stream instead. The address, port and User-Agent name are shared
 * static state, so a setter changes every later request.
 */
package ru.galtatra.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Sender {
    /**
     * Default target used until setAddress or setPort replaces it.
     */
    static String ipAddress = "127.0.0.1";
    static String name = "Sender";
    static int port = 9015;

    private static Log logger = Log.getInstance();

    private Sender() {}

    public static boolean setAddress(String address) {
        boolean result = false;
        if (Utils.isInetAddress(address, ":")) {
            String[] adrPort = address.split(":");
            String ip = adrPort[0];
            if (adrPort.length > 1) {
                int newPort = Utils.tryParseInt(adrPort[1]);
                if (newPort > 0 ) {
                    port = newPort;
                }
            }
            ipAddress = ip;
            result = true;
        }
        return result;
    }

    public static HTTPResponse sendFile(byte[] message) {
        try {
            // No path is appended, so the body always goes to the server root.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ipAddress + ":" + port).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",  "text/xml;charset=" + Utils.defaultCharset());
            connection.setRequestProperty("User-Agent", getName());
            connection.setRequestProperty("Accept", "text/xml");

            // Writing to this stream sends the request, so the response can be read only after
            // flushing.
            try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
                output.write(message);
                output.flush();
                // For error statuses HttpURLConnection throws from getInputStream, and getString
                // then returns null, which switches reading to the error stream.
                String response = getString(connection, TYPE.INPUT);
                if (response == null) {
                    logger.e("Response code: " + connection.getResponseCode() + "(" + connection.getResponseMessage() + ")");
                    response = getString(connection, TYPE.ERR_INPUT);
                }
                return new HTTPResponse(connection.getResponseCode(), connection.getResponseMessage(), response);
            } catch (IOException e) {
                logger.e("Connection error. " + ipAddress + ":" + port, e);
            } finally {
                // Runs on both the success and the failure path, so the connection is always
                // released.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HTTPResponse methodGet(String endPoint) {
        return method("GET", endPoint);
    }

    public static HTTPResponse methodPost(String endPoint) {
        return method("POST", endPoint);
    }

    public static HTTPResponse methodPut(String endPoint) {
        return method("PUT", endPoint);
    }

    public static HTTPResponse method(String type, String endPoint) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ipAddress + ":" + port + (endPoint == null ? "" : endPoint)).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod(type);
            connection.setRequestProperty("User-Agent", getName());

            try {
                connection.connect();
                String response = getString(connection, TYPE.INPUT);
                if (response == null) {
                    logger.e("Response code: " + connection.getResponseCode() + "(" + connection.getResponseMessage() + ")");
                    response = getString(connection, TYPE.ERR_INPUT);
                }
                return new HTTPResponse(connection.getResponseCode(), connection.getResponseMessage(), response);
            } catch (IOException e) {
                logger.e("Connection error. " + ipAddress + ":" + port, e);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            logger.e(e.getMessage());
        }
        return null;
    }

    private static String getString(HttpURLConnection connection, TYPE typ) {
        String result = null;
        // getErrorStream can return null. A null stream makes the reader constructor throw
        // NullPointerException, which the first catch turns into a null result.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                typ == TYPE.INPUT ? connection.getInputStream() : typ == TYPE.ERR_INPUT ? connection.getErrorStream() : null
                , Utils.defaultCharset()))) {

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so a body "a\nb" comes back as "ab".
                response.append(line);
            }
            result = response.toString();
        } catch (NullPointerException e) {
            logger.e(e.getMessage());
        } catch (FileNotFoundException e) {
            // no response body available; the caller falls back to the error stream
        } catch (Exception e) {
            logger.e(e.getMessage());
        }
        return result;
    }

    /**
     * Признак типа ввода <INPUT - стандартный|ERR_INPUT - при ошибке>
     */
    private enum TYPE {
        INPUT,
        ERR_INPUT;
    }

    /**
     * Sent as the User-Agent header on every request.
     */
    public static String getName() {
        return name;
    }

    public static void setName(String senderName) {
        name = senderName;
    }

    public static boolean setPort(int senderPort) {
        boolean result = false;
        // Only valid TCP ports from 1 to 65535 are stored. For example, 0 or 70000 returns false
        // and leaves the port unchanged.
        if (senderPort > 0 && senderPort <= 65535) {
            port = senderPort;
            result = true;
        }
        return result;
    }
}
