// A stand-in for the CMS (content management server), for running and testing the player here; not the real server.
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class CmsStub {
    private final File folder;
    private final File inbox;
    private final HttpServer server;
    private final AtomicInteger counter = new AtomicInteger();

    private CmsStub(File folder, File inbox, int port) throws IOException {
        this.folder = folder;
        this.inbox = inbox;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CmsStub start(File folder, File inbox, int port) throws IOException {
        return new CmsStub(folder, inbox, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("GET")) {
                if (path.equals("/")) {
                    send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/required")) {
                    ex.getResponseHeaders().set("Content-Type", "text/plain");
                    send(ex, 200, required().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/file/")) {
                    String name = path.substring("/file/".length());
                    File f = new File(folder, name);
                    if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
                        send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(ex, 200, Files.readAllBytes(f.toPath()));
                    }
                } else if (path.equals("/schedule")) {
                    File f = new File(folder, "schedule.xml");
                    if (f.isFile()) {
                        send(ex, 200, Files.readAllBytes(f.toPath()));
                    } else {
                        send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    }
                } else if (path.equals("/licence")) {
                    send(ex, 403, "refused".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (method.equals("POST") && (path.equals("/log") || path.equals("/stats")
                    || path.equals("/status") || path.equals("/screenshot"))) {
                byte[] body = ex.getRequestBody().readAllBytes();
                inbox.mkdirs();
                String ext = path.equals("/screenshot") ? "jpg" : "txt";
                String name = path.substring(1) + "-" + counter.incrementAndGet() + "." + ext;
                Files.write(new File(inbox, name).toPath(), body);
                send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String required() throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return "";
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            if (f.isFile() && !f.getName().equals("schedule.xml")) {
                sb.append(f.getName()).append('\t').append(md5(Files.readAllBytes(f.toPath()))).append('\n');
            }
        }
        return sb.toString();
    }

    private static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/cms/CmsStub.java <folder> <inbox> <port>");
            System.exit(2);
        }
        CmsStub s = start(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
        System.out.println("CMS stub listening on http://127.0.0.1:" + s.getPort() + "/");
    }
}
