/*
 * Stand-in for NanoHTTPD 3.0's IStatus; a served NanoHTTPD 2.3.1 status, so that its responses
 * can be sent by that server.
 */
package org.nanohttpd.protocols.http.response;

public interface IStatus extends fi.iki.elonen.NanoHTTPD.Response.IStatus {
}
