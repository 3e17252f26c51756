// A stand-in for the XMR push-channel server, for running and testing the player here; not the real server.
package xmr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmrStub {
    private static class Subscriber {
        final Socket socket;
        final String channel;

        Subscriber(Socket socket, String channel) {
            this.socket = socket;
            this.channel = channel;
        }
    }

    private final ServerSocket server;
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final int heartbeatSeconds;
    private final Thread heartbeat;
    private volatile boolean running = true;

    private XmrStub(int port, int heartbeatSeconds) throws IOException {
        this.heartbeatSeconds = heartbeatSeconds;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptLoop, "xmr-accept");
        heartbeat = daemon(this::heartbeatLoop, "xmr-heartbeat");
    }

    public static XmrStub start(int port, int heartbeatSeconds) throws IOException {
        return new XmrStub(port, heartbeatSeconds);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Takes "<channel> <json>" and sends the json line to every subscriber of that channel. */
    public void relay(String line) {
        int sp = line.indexOf(' ');
        if (sp <= 0) {
            return;
        }
        String channel = line.substring(0, sp);
        String json = line.substring(sp + 1);
        for (Subscriber s : subscribers) {
            if (s.channel.equals(channel)) {
                send(s, json);
            }
        }
    }

    public int subscriberCount(String channel) {
        int n = 0;
        for (Subscriber s : subscribers) {
            if (s.channel.equals(channel)) {
                n++;
            }
        }
        return n;
    }

    public void stop() {
        running = false;
        heartbeat.interrupt();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Subscriber s : subscribers) {
            drop(s);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                daemon(() -> register(socket), "xmr-subscribe");
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void register(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String channel = in.readLine();
            if (channel == null || channel.trim().isEmpty() || !running) {
                socket.close();
                return;
            }
            subscribers.add(new Subscriber(socket, channel.trim()));
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void heartbeatLoop() {
        while (running) {
            try {
                Thread.sleep(heartbeatSeconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            for (Subscriber s : subscribers) {
                send(s, "{\"type\":\"H\"}");
            }
        }
    }

    private void send(Subscriber s, String json) {
        try {
            OutputStream out = s.socket.getOutputStream();
            synchronized (s) {
                out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            drop(s);
        }
    }

    private void drop(Subscriber s) {
        subscribers.remove(s);
        try {
            s.socket.close();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/xmr/XmrStub.java <port> [heartbeatSeconds]");
            System.exit(2);
        }
        int hb = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        XmrStub s = start(Integer.parseInt(args[0]), hb);
        System.out.println("XMR stub listening on 127.0.0.1:" + s.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            s.relay(line);
        }
        // stdin closed (e.g. started in the background): keep serving until killed
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
