/*
 * Stand-in for org.nanohttpd.protocols.http.response.Status (no registry serves it): the statuses
 * that WebServer answers with, taking code and text from org.nanohttpd:nanohttpd:2.3.1.
 */
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD.Response.IStatus;

public enum Status implements IStatus {
    OK, TEMPORARY_REDIRECT, NOT_FOUND, INTERNAL_ERROR;

    private IStatus served() {
        return fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(name());
    }

    @Override
    public String getDescription() {
        return served().getDescription();
    }

    @Override
    public int getRequestStatus() {
        return served().getRequestStatus();
    }
}
