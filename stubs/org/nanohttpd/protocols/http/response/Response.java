/*
 * Stand-in for org.nanohttpd.protocols.http.response.Response (no registry serves it): the members
 * that WebServer calls, on top of the Response of org.nanohttpd:nanohttpd:2.3.1, which sends it.
 */
package org.nanohttpd.protocols.http.response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

// Inside this class the plain name Status means 2.3.1's Response.Status, so this package's is named in full.
public class Response extends fi.iki.elonen.NanoHTTPD.Response {
    private boolean useGzip = false;

    protected Response(org.nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }

    public static Response newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes);
    }

    /** The text in the mime type's charset, or in UTF-8 when that can't hold it (2.3.1 decides). */
    public static Response newFixedLengthResponse(org.nanohttpd.protocols.http.response.Status status, String mimeType, String txt) {
        fi.iki.elonen.NanoHTTPD.Response encoded = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, txt);
        ByteArrayInputStream data = (ByteArrayInputStream) encoded.getData();
        return new Response(status, encoded.getMimeType(), data, data.available());
    }

    /** Gzip the body when the browser accepts it. */
    public Response setUseGzip(boolean useGzip) {
        this.useGzip = useGzip;
        return this;
    }

    public boolean isUseGzip() {
        return useGzip;
    }
}
