/*
 * Stand-in for org.nanohttpd.protocols.http.IHTTPSession (no registry serves it): the members that
 * WebServer calls. NanoHTTPD here implements it over a session of org.nanohttpd:nanohttpd:2.3.1.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;

public interface IHTTPSession {
    String getUri();

    Method getMethod();

    /** Header names in lower case. */
    Map<String, String> getHeaders();

    /** Query and form parameters; for each uploaded file, field name to the file's original name. */
    Map<String, List<String>> getParameters();

    /** Reads a POST body; puts each uploaded file's field name with the path of its temp file into files. */
    void parseBody(Map<String, String> files) throws IOException, fi.iki.elonen.NanoHTTPD.ResponseException;

    String getRemoteIpAddress();
}
