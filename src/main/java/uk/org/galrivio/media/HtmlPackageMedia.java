/*
 * Shows an HTML package in a WebView: the first time, the package zip from the library is
 * extracted into a sibling folder, and the nominated page inside it is then requested from the
 * local web server. Only the folder's existence decides whether to extract, so a folder already
 * there is reused as it stands.
 */
package uk.org.galrivio.media;

import android.webkit.WebView;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.org.galrivio.player.PlayerReporter;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * An HTML package: the zip that is the library file "uri" is unpacked, once, into the library
 * folder "&lt;uri&gt;_package", whose file "nominatedFile" (default index.html) is loaded through
 * the local web server.
 */
public class HtmlPackageMedia extends WebMedia {
    @Override
    void load(WebView view) throws IOException {
        // The same name serves as the file path and the URL path, so both point at one place; e.g.
        // uri "pkg.zip" gives folder "pkg.zip_package".
        String folder = options.getValue("uri") + "_package";
        File target = PlayerReporter.getFile(player, folder);
        if (!target.exists())
            unpack(PlayerReporter.getFile(player, options.getValue("uri")), target);
        // getOption replaces only an absent option, so a nominatedFile present but empty is used
        // as it is, not as index.html.
        view.loadUrl(XmdsConfig.getWebServerUrl() + folder + "/" + options.getOption("nominatedFile", "index.html"));
    }

    private static void unpack(File zip, File target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry can come before its folder's directory entry, or with none at all,
                // so its parent folders are made here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // ZipInputStream stops at the end of the current entry, so this copies that
                    // entry alone.
                    ByteStreams.copy(in, out);
                }
            }
        }
    }
}
