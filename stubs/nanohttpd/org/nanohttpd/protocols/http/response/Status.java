/*
 * Stand-in for NanoHTTPD 3.0's Status: the HTTP statuses this project answers with.
 */
package org.nanohttpd.protocols.http.response;

public enum Status implements IStatus {
    OK(200, "OK"),
    PARTIAL_CONTENT(206, "Partial Content"),
    NOT_MODIFIED(304, "Not Modified"),
    BAD_REQUEST(400, "Bad Request"),
    FORBIDDEN(403, "Forbidden"),
    NOT_FOUND(404, "Not Found"),
    GONE(410, "Gone"),
    RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
    INTERNAL_ERROR(500, "Internal Server Error");

    private final int requestStatus;

    private final String description;

    Status(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    public static Status lookup(int requestStatus) {
        for (Status status : values()) {
            if (status.requestStatus == requestStatus) {
                return status;
            }
        }
        // An unknown code gives INTERNAL_ERROR in this stub, unlike NanoHTTPD, whose lookup
        // returns null.
        return INTERNAL_ERROR;
    }

    @Override
    public String getDescription() {
        return requestStatus + " " + description;
    }

    @Override
    public int getRequestStatus() {
        return requestStatus;
    }
}
