/*
 * Stand-in for NanoHTTPD 3.0's ContentType: the MIME type and charset of a Content-Type or
 * Accept header, parsed as NanoHTTPD 2.3.1 parses them (its own class is not public).
 */
package org.nanohttpd.protocols.http.content;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentType {

    private static final Pattern MIME_PATTERN = Pattern.compile("[ |\t]*([^/^ ^;^,]+/[^ ^;^,]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern CHARSET_PATTERN = Pattern.compile("[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;^,]*)['|\"]?", Pattern.CASE_INSENSITIVE);

    private final String contentType;

    private final String encoding;

    public ContentType(String contentTypeHeader) {
        if (contentTypeHeader != null) {
            contentType = detail(contentTypeHeader, MIME_PATTERN, "", 1);
            encoding = detail(contentTypeHeader, CHARSET_PATTERN, null, 2);
        } else {
            contentType = "";
            encoding = "UTF-8";
        }
    }

    private static String detail(String header, Pattern pattern, String defaultValue, int group) {
        Matcher matcher = pattern.matcher(header);
        return matcher.find() ? matcher.group(group) : defaultValue;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEncoding() {
        return encoding == null ? "US-ASCII" : encoding;
    }
}
