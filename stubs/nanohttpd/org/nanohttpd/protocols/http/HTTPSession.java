/*
 * Stand-in for NanoHTTPD 3.0's HTTPSession: one request, read and parsed by the served
 * NanoHTTPD 2.3.1 session that it wraps.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Status;

public class HTTPSession implements IHTTPSession {

    private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

    HTTPSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    /** The length of the request body: Content-Length, else what is buffered. */
    public long getBodySize() {
        String length = getHeaders().get("content-length");
        if (length != null) {
            return Long.parseLong(length.trim());
        }
        try {
            return getInputStream().available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    @Override
    public InputStream getInputStream() {
        return session.getInputStream();
    }

    @Override
    public Method getMethod() {
        return session.getMethod() == null ? null : Method.valueOf(session.getMethod().name());
    }

    /**
     * NanoHTTPD 2.3.1 keeps the previous query string on a kept-alive connection when a request
     * has none; its parameter map is new for every request, so an empty map means no query.
     */
    @Override
    public String getQueryParameterString() {
        return session.getParameters().isEmpty() ? null : session.getQueryParameterString();
    }

    @Override
    public String getUri() {
        return session.getUri();
    }

    @Override
    public void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException {
        try {
            session.parseBody(files);
        } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
            throw new NanoHTTPD.ResponseException(Status.lookup(e.getStatus().getRequestStatus()), e.getMessage());
        }
    }
}
