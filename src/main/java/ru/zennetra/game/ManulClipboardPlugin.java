/*
 * Exposes one JavaScript-callable method that checks a pairing code's format and then, on the UI
 * thread, puts it on the system clipboard as a plain-text clip flagged sensitive. Each outcome
 * goes back to the caller as a resolve or a reject.
 */
package ru.zennetra.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ManulClipboard")
public class ManulClipboardPlugin extends Plugin {

    @PluginMethod
    public void copyCode(final PluginCall call) {
        final String code = call.getString("text");
        // Accepts exactly twelve characters from A–Z and 2–7, e.g. "ABCD2345EFGH"; lowercase
        // letters, 0, 1, 8, 9 or another length are rejected before any UI work.
        if (code == null || !code.matches("[A-Z2-7]{12}")) {
            call.reject("Invalid pairing code");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (!getActivity().hasWindowFocus()) {
                call.reject("Application must be in foreground");
                return;
            }

            try {
                ClipboardManager clipboard = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    call.reject("Clipboard unavailable");
                    return;
                }
                // The label is only the clip description; the code alone is the clip content.
                ClipData clip = ClipData.newPlainText("Код подключения", code);
                // Mark the clip as sensitive so the system hides it in clipboard previews.
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                clip.getDescription().setExtras(extras);
                clipboard.setPrimaryClip(clip);

                JSObject result = new JSObject();
                result.put("result", true);
                call.resolve(result);
            } catch (RuntimeException ex) {
                call.reject("Clipboard unavailable");
            }
        });
    }
}
