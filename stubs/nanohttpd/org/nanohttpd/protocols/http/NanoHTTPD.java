/*
 * Stand-in for NanoHTTPD's unreleased 3.0 API (org.nanohttpd.protocols.http), which no registry
 * serves. Only the members this project calls; the HTTP work (sockets, parsing, keep-alive,
 * bodies) is handed on to the served org.nanohttpd:nanohttpd:2.3.1 (fi.iki.elonen.NanoHTTPD).
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.nanohttpd.protocols.http.threading.IAsyncRunner;

/**
 * Each request that the wrapped 2.3.1 server receives is wrapped in an HTTPSession and handed to
 * the abstract serve, whose Response goes back unchanged because it extends the 2.3.1 response.
 * setAsyncRunner keeps a map from each 2.3.1 handler to its wrapper, so that closed reaches the
 * runner with the same object that exec gave it.
 */
public abstract class NanoHTTPD {

    public static final String MIME_PLAINTEXT = fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT;

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.HTTPSession(session));
            }
        };
    }

    public abstract Response serve(IHTTPSession session);

    public static String getMimeTypeForFile(String uri) {
        return fi.iki.elonen.NanoHTTPD.getMimeTypeForFile(uri);
    }

    /** Hands each connection of the served server to the given runner. */
    public void setAsyncRunner(final IAsyncRunner runner) {
        final Map<fi.iki.elonen.NanoHTTPD.ClientHandler, ClientHandler> handlers = new ConcurrentHashMap<>();
        server.setAsyncRunner(new fi.iki.elonen.NanoHTTPD.AsyncRunner() {
            @Override
            public void closeAll() {
                runner.closeAll();
            }

            @Override
            public void closed(fi.iki.elonen.NanoHTTPD.ClientHandler handler) {
                ClientHandler wrapper = handlers.remove(handler);
                if (wrapper != null) {
                    runner.closed(wrapper);
                }
            }

            @Override
            public void exec(fi.iki.elonen.NanoHTTPD.ClientHandler handler) {
                ClientHandler wrapper = new ClientHandler(handler);
                handlers.put(handler, wrapper);
                runner.exec(wrapper);
            }
        });
    }

    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    public void stop() {
        server.stop();
    }

    public static final class ResponseException extends Exception {

        private static final long serialVersionUID = 1L;

        private final Status status;

        public ResponseException(Status status, String message) {
            super(message);
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
