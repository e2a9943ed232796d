/*
 * Stand-in for org.nanohttpd.protocols.http.request.Method (no registry serves it): the request
 * methods that org.nanohttpd:nanohttpd:2.3.1 parses, under the same names.
 */
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
