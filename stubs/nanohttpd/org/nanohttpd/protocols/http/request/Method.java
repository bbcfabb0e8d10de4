/*
 * Stand-in for NanoHTTPD 3.0's request Method: the same names as NanoHTTPD 2.3.1's.
 */
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
