package com.norrivio.httpwebserver.webserver;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves a folder over HTTP on all interfaces. Folder pages link sub-folders with a trailing '/'
 * and files without one.
 */
public class NanoHTTPD extends SimpleWebServer {

    public NanoHTTPD(int port, File wwwroot) throws IOException {
        super(null, port, wwwroot, true);
        start();
    }
}
