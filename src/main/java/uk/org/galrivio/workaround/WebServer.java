package uk.org.galrivio.workaround;

import java.io.File;

import fi.iki.elonen.NanoHTTPD;

// TODO(#4)
public class WebServer extends NanoHTTPD {
    public WebServer(String host, int port, File library) {
        super(host, port);
    }
}
