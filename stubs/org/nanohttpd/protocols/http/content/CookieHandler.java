/*
 * Stand-in for org.nanohttpd.protocols.http.content.CookieHandler (no registry serves it): the
 * members that WebServer calls, handed to the CookieHandler of org.nanohttpd:nanohttpd:2.3.1. That
 * one is an inner class, so it hangs on a server object that is never started.
 */
package org.nanohttpd.protocols.http.content;

import java.util.Map;

import org.nanohttpd.protocols.http.response.Response;

public class CookieHandler {
    private static final fi.iki.elonen.NanoHTTPD OUTER = new fi.iki.elonen.NanoHTTPD(0) {
    };
    private final fi.iki.elonen.NanoHTTPD.CookieHandler cookies;

    /** Reads the cookies of the request headers. */
    public CookieHandler(Map<String, String> headers) {
        cookies = OUTER.new CookieHandler(headers);
    }

    /** The cookie's value, or null when the request has none of that name. */
    public String read(String name) {
        return cookies.read(name);
    }

    public void set(Cookie cookie) {
        cookies.set(cookie);
    }

    /** Adds a Set-Cookie header to the response for each cookie set. */
    public void unloadQueue(Response response) {
        cookies.unloadQueue(response);
    }
}
