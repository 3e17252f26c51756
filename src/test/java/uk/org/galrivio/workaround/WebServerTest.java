/*
 * A single test: it picks a free port, stores it as webServerPort, writes page.html into the
 * library and starts the player. A GET to /status must then answer 200, and a GET to /page.html
 * must return the file's content.
 */
package uk.org.galrivio.workaround;

import static org.junit.Assert.assertEquals;
import static uk.org.galrivio.PlayerTestSupport.settings;
import static uk.org.galrivio.PlayerTestSupport.start;
import static uk.org.galrivio.PlayerTestSupport.write;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The local web server that the Player starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    @Test
    public void answersStatusAndServesLibraryFiles() throws Exception {
        int port;
        // The socket is closed again so the player's server can bind the number it was given.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        settings().putInt("webServerPort", port).commit();
        write("page.html", "hello");
        start();

        assertEquals(200, get(port, "status").code());
        assertEquals("hello", get(port, "page.html").body().string());
    }

    private static Response get(int port, String path) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/" + path).build()).execute();
    }
}
