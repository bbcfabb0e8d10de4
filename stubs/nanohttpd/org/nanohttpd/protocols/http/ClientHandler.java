/*
 * Stand-in for NanoHTTPD 3.0's ClientHandler: one client connection of the served
 * NanoHTTPD 2.3.1 server, run by an IAsyncRunner.
 */
package org.nanohttpd.protocols.http;

public class ClientHandler implements Runnable {

    private final fi.iki.elonen.NanoHTTPD.ClientHandler handler;

    ClientHandler(fi.iki.elonen.NanoHTTPD.ClientHandler handler) {
        this.handler = handler;
    }

    public void close() {
        handler.close();
    }

    @Override
    public void run() {
        handler.run();
    }
}
