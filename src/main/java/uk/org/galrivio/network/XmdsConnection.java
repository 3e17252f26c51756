package uk.org.galrivio.network;

import android.content.Context;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsState;

/**
 * Plain HTTP to the CMS at the cmsAddress setting: a path relative to it is fetched or posted to.
 */
public class XmdsConnection {
    /**
     * True when the CMS address answers with a 2xx status.
     */
    public static boolean isAvailable(Context context) {
        try (Response response = get("")) {
            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The CMS's answer to a GET of the path; the caller closes it.
     */
    public static Response get(String path) throws IOException {
        Request request = new Request.Builder().url(XmdsConfig.getCmsAddress() + path).build();
        return XmdsState.httpClient.newCall(request).execute();
    }

    /**
     * Posts a body of the given content type to the path; an answer other than 2xx throws.
     */
    public static void post(String path, String contentType, byte[] body) throws IOException {
        Request request = new Request.Builder()
                .url(XmdsConfig.getCmsAddress() + path)
                .post(RequestBody.create(MediaType.get(contentType), body))
                .build();
        try (Response response = XmdsState.httpClient.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("POST " + path + " answered " + response.code());
        }
    }
}
