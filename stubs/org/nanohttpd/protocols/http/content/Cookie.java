/*
 * Stand-in for org.nanohttpd.protocols.http.content.Cookie (no registry serves it): the cookie of
 * org.nanohttpd:nanohttpd:2.3.1, which writes its header.
 */
package org.nanohttpd.protocols.http.content;

public class Cookie extends fi.iki.elonen.NanoHTTPD.Cookie {
    /** A cookie that expires numDays days from now. */
    public Cookie(String name, String value, int numDays) {
        super(name, value, numDays);
    }
}
