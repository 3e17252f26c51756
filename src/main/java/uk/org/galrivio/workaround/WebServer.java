package uk.org.galrivio.workaround;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.SimpleWebServer;
import uk.org.galrivio.sync.SyncManager;

/**
 * The local web server on (host, port): serves the files of the library folder, answers 200 at
 * "status", and hands the body of a POST to "sync" to the SyncManager.
 */
public class WebServer extends SimpleWebServer {
    public WebServer(String host, int port, File library) {
        super(host, port, library, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getUri().equals("/status"))
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");

        if (session.getMethod() == Method.POST && session.getUri().equals("/sync")) {
            Map<String, String> body = new HashMap<>();
            try {
                session.parseBody(body);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }
            SyncManager.receive(body.get("postData"));
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
        }

        return super.serve(session);
    }
}
