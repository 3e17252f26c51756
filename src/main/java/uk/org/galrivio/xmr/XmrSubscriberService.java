package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The push channel subscriber, a bound service. The bind intent gives the server's address
 * ("XMR_ADDRESS", host:port) and the channel ("XMR_CHANNEL"). When a listener registers, a
 * background thread connects by TCP, sends the channel on one line, then reads one JSON message a
 * line and hands each to the listener. A line that is no message, and a connection that fails or
 * is lost, reach the listener as error messages. Unbinding or destroying the service closes the
 * connection; registering again opens a new one.
 */
public class XmrSubscriberService extends Service {
    private String address;
    private String channel;
    private volatile Socket socket;

    private final XmrSubscriberInterface.Stub binder = new XmrSubscriberInterface.Stub() {
        @Override
        public void registerActivity(XmrActivityInterface listener) {
            close();
            Socket s = new Socket();
            socket = s;
            new Thread(() -> subscribe(s, listener), "xmr-subscriber").start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        address = intent.getStringExtra("XMR_ADDRESS");
        channel = intent.getStringExtra("XMR_CHANNEL");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return false;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private void subscribe(Socket s, XmrActivityInterface listener) {
        String error;
        try (s) {
            int colon = address.lastIndexOf(':');
            s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
            OutputStream out = s.getOutputStream();
            out.write((channel + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                XmrMessage message = null;
                try {
                    message = XmrMessage.fromJson(line);
                } catch (JsonParseException ignored) {
                }
                listener.onMessage(message != null ? message : XmrMessage.error("XMR message not understood: " + line));
            }
            error = "XMR connection to " + address + " closed by the server";
        } catch (Exception e) {
            error = "XMR connection to " + address + " failed: " + e;
        }
        // A connection closed by unbinding or a new registration is no error.
        if (socket == s) {
            try {
                listener.onMessage(XmrMessage.error(error));
            } catch (RemoteException ignored) {
            }
        }
    }

    private void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }
}
