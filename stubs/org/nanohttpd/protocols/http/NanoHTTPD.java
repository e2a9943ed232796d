/*
 * Stand-in for org.nanohttpd.protocols.http.NanoHTTPD, which no registry serves. It keeps only the
 * members that WebServer calls and hands all the real work (sockets, request and multipart parsing,
 * temp files, gzip) to org.nanohttpd:nanohttpd:2.3.1, package fi.iki.elonen.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;

public abstract class NanoHTTPD {
    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return handle(new Session(session));
            }

            @Override
            protected boolean useGzipWhenAccepted(fi.iki.elonen.NanoHTTPD.Response response) {
                // Here the plain name Response means 2.3.1's, so the stand-in's is named in full.
                return response instanceof org.nanohttpd.protocols.http.response.Response
                        && ((org.nanohttpd.protocols.http.response.Response) response).isUseGzip();
            }
        };
    }

    /** Answers one request. */
    public abstract Response handle(IHTTPSession session);

    /** Binds the port and serves on daemon threads; throws java.net.BindException when the port is taken. */
    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    private static final class Session implements IHTTPSession {
        private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

        Session(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        @Override
        public String getUri() {
            return session.getUri();
        }

        @Override
        public Method getMethod() {
            return Method.valueOf(session.getMethod().name());
        }

        @Override
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        @Override
        public Map<String, List<String>> getParameters() {
            return session.getParameters();
        }

        @Override
        public void parseBody(Map<String, String> files) throws IOException, fi.iki.elonen.NanoHTTPD.ResponseException {
            session.parseBody(files);
        }

        @Override
        public String getRemoteIpAddress() {
            return session.getRemoteIpAddress();
        }
    }
}
