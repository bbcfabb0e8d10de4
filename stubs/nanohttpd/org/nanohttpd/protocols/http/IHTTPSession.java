/*
 * Stand-in for NanoHTTPD 3.0's IHTTPSession: the members this project calls.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;

public interface IHTTPSession {

    Map<String, String> getHeaders();

    InputStream getInputStream();

    Method getMethod();

    String getQueryParameterString();

    String getUri();

    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;
}
