/*
 * Takes a base64 PNG from JavaScript, checks its size and signature, writes it into a capped cache
 * folder, and opens the system share sheet for it through a FileProvider content URI with read
 * permission granted. Decoding, file work and intent building run on the calling thread; only the
 * focus check and chooser launch run on the UI thread. Any failure before that point is reported
 * as "Image unavailable".
 */
package ru.zennetra.game;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

@CapacitorPlugin(name = "ManulMedia")
public class ManulMediaPlugin extends Plugin {

    /**
     * Cap on card files left in the share folder once the new one is written.
     */
    private static final int MAX_SHARE_FILES = 8;

    @PluginMethod
    public void sharePng(final PluginCall call) {
        final String base64 = call.getString("base64");
        String requestedCaption = call.getString("caption", "Большая зажировка");
        // A 12,000,000-character base64 string decodes to at most 9,000,000 bytes, so the
        // 8,000,000-byte check below still matters.
        if (base64 == null || base64.length() > 12_000_000 || requestedCaption.length() > 2_000) {
            call.reject("Invalid image");
            return;
        }

        try {
            final byte[] png = Base64.decode(base64, Base64.DEFAULT);
            final byte[] pngSignature = new byte[] {
                (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
            };
            // The lower bound lets the signature loop read eight bytes safely; the upper bound
            // limits what is written to cache.
            if (png.length < 24 || png.length > 8_000_000) {
                throw new IllegalArgumentException();
            }
            for (int index = 0; index < pngSignature.length; index++) {
                if (png[index] != pngSignature[index]) {
                    throw new IllegalArgumentException();
                }
            }

            final File shareDir = new File(getContext().getCacheDir(), "manul-share");
            if (!shareDir.isDirectory() && !shareDir.mkdir()) {
                throw new IllegalStateException();
            }
            // Drop the oldest cached cards so that, with the new one, at most eight remain.
            File[] previous = shareDir.listFiles(
                (dir, name) -> name.startsWith("manul-card-") && name.endsWith(".png")
            );
            if (previous != null && previous.length >= MAX_SHARE_FILES) {
                Arrays.sort(previous, Comparator.comparingLong(File::lastModified));
                // Deletes the oldest length − 7 files, e.g. ten existing cards lose indexes 0 to
                // 2, leaving seven plus the new one; a failed delete aborts the share.
                for (int index = 0; index <= previous.length - MAX_SHARE_FILES; index++) {
                    if (!previous[index].delete()) {
                        throw new IllegalStateException();
                    }
                }
            }

            // createTempFile inserts a unique middle part, so the name keeps the prefix and suffix
            // the filter above matches.
            File file = File.createTempFile("manul-card-", ".png", shareDir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(png);
            }

            // getUriForFile throws unless this authority and folder are configured for a
            // FileProvider, which ends in rejection.
            String authority = getContext().getPackageName() + ".manulmedia";
            final Uri uri = FileProvider.getUriForFile(getContext(), authority, file);

            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, requestedCaption);
            // Putting the URI in ClipData too lets the read-grant flag reach the app chosen in the
            // chooser.
            share.setClipData(ClipData.newRawUri("Победный манул", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            getActivity().runOnUiThread(() -> {
                try {
                    if (!getActivity().hasWindowFocus()) {
                        call.reject("Application must be in foreground");
                        return;
                    }
                    Intent chooser = Intent.createChooser(share, "Сохранить или отправить картинку");
                    getActivity().startActivity(chooser);

                    JSObject result = new JSObject();
                    result.put("opened", true);
                    call.resolve(result);
                } catch (RuntimeException ex) {
                    call.reject("Sharing unavailable");
                }
            });
        } catch (Exception ex) {
            call.reject("Image unavailable");
        }
    }
}
