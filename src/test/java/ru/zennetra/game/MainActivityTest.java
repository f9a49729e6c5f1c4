/*
 * Robolectric tests that start MainActivity with a registered WebView package and window focus,
 * then drive its Capacitor plugins the way the page would. The call helper posts a JSON message to
 * the "androidBridge" JavaScript interface and polls the main looper until the evaluated
 * JavaScript carries that message's callback id. The tests check the clipboard and share results,
 * and they drop window focus to check that calls made in the background are refused.
 */
package ru.zennetra.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base64 PNG sent as the share payload; once decoded, it is also the exact byte content
     * expected in the written card file.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Gives each posted message its own callbackId. JUnit builds a new instance for each test, so
     * numbering starts again at 1 in every test.
     */
    private int calls;

    /** Stand-in for the WebView provider's service workers, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Before
    public void launch() {
        PackageInfo webViewProvider = new PackageInfo();
        webViewProvider.packageName = "com.google.android.webview";
        webViewProvider.versionName = "120.0";
        // Registered before the activity is built, so WebView.getCurrentWebViewPackage returns
        // this provider while the bridge starts.
        ShadowWebView.setCurrentWebViewPackage(webViewProvider);
        // Focus is given at launch because the plugins refuse calls with "Application must be in
        // foreground" once focus is lost, as later tests show.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    /** Posts a call as the page does; options and answer are JSON with ' for ". */
    private String call(String plugin, String method, String options) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Pre-increment makes the first call in a test use "callbackId":"1", the second "2", and
        // so on.
        String id = "\"callbackId\":\"" + ++calls + "\"";
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(String.format(
            "{%s,\"pluginId\":\"%s\",\"methodName\":\"%s\",\"options\":%s,\"type\":\"message\"}",
            id, plugin, method, options.replace('\'', '"')));
        // The plug-in runs on Capacitor's own thread, then answers through the main looper.
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            // String.valueOf turns a null into "null", so contains still works before any script
            // has been evaluated.
            String answer = String.valueOf(webView.getLastEvaluatedJavascript());
            // Matching on this call's id keeps the answer to an earlier call from being taken for
            // this one.
            if (answer.contains(id)) {
                // Swaps quotes back to single quotes so assertions can write expected JSON without
                // escaping.
                return answer.replace('"', '\'');
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void startsBridgeWithBothPluginsAndLoadsTheApp() {
        assertTrue(activity.getBridge().getPlugin("ManulClipboard") != null);
        assertTrue(activity.getBridge().getPlugin("ManulMedia") != null);
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void copyCodePutsCodeOnClipboardAsSensitive() throws Exception {
        String answer = call("ManulClipboard", "copyCode", "{'text':'ABCDEFGHJK27'}");

        // The answer is passed as the failure message, so a mismatch shows what the bridge
        // actually returned.
        assertTrue(answer, answer.contains("'success':true,'data':{'result':true}"));
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("ABCDEFGHJK27", clip.getItemAt(0).getText());
        assertEquals("Код подключения", clip.getDescription().getLabel());
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
    }

    @Test
    public void copyCodeRejectsInvalidCodesAndBackgroundCalls() throws Exception {
        // Missing text and a code containing a lowercase letter both fail validation before the
        // clipboard is touched.
        assertTrue(call("ManulClipboard", "copyCode", "{}").contains("Invalid pairing code"));
        assertTrue(call("ManulClipboard", "copyCode", "{'text':'ABCDEFGHJK2a'}").contains("Invalid pairing code"));
        // After losing focus, even a code that passed before is refused, and the clipboard stays
        // empty.
        controller.windowFocusChanged(false);
        String answer = call("ManulClipboard", "copyCode", "{'text':'ABCDEFGHJK27'}");
        assertTrue(answer.contains("Application must be in foreground"));
        assertFalse(activity.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }

    @Test
    public void sharePngOpensChooserAndKeepsNewestEightCards() throws Exception {
        File dir = new File(activity.getCacheDir(), "manul-share");
        dir.mkdir();
        // Eight cards get rising modification times, 100000 ms for index 0 up to 800000 ms for
        // index 7, which makes manul-card-0 the oldest.
        for (int index = 0; index < 8; index++) {
            File card = new File(dir, "manul-card-" + index + ".png");
            card.createNewFile();
            card.setLastModified(100_000L * (index + 1));
        }

        String answer = call("ManulMedia", "sharePng", "{'base64':'" + PNG + "'}");

        assertTrue(answer, answer.contains("'success':true,'data':{'opened':true}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Сохранить или отправить картинку", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND + " image/png", send.getAction() + " " + send.getType());
        assertEquals("Большая зажировка", send.getStringExtra(Intent.EXTRA_TEXT));
        // assertEquals requires the read-URI grant to be the only flag set on the send intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("ru.zennetra.game.manulmedia", uri.getAuthority());
        // The URI's last path segment names the new card file inside the share directory.
        byte[] card = Files.readAllBytes(new File(dir, uri.getLastPathSegment()).toPath());
        assertArrayEquals(Base64.decode(PNG, 0), card);
        // The new card would make nine files, so one was deleted to keep eight, and the assertion
        // below shows it was the oldest.
        assertEquals(8, dir.list().length);
        assertFalse(new File(dir, "manul-card-0.png").exists());

        controller.windowFocusChanged(false);
        answer = call("ManulMedia", "sharePng", "{'base64':'" + PNG + "'}");
        assertTrue(answer.contains("Application must be in foreground"));
    }

    @Test
    public void sharePngRejectsWhatIsNotAPng() throws Exception {
        // A missing base64 field gives "Invalid image", while a payload that is present but
        // unusable gives "Image unavailable".
        assertTrue(call("ManulMedia", "sharePng", "{}").contains("Invalid image"));
        String notPng = "{'base64':'AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA'}";
        assertTrue(call("ManulMedia", "sharePng", notPng).contains("Image unavailable"));
        // A 20-character prefix of the valid PNG checks that a truncated image is also refused.
        String tooShort = "{'base64':'" + PNG.substring(0, 20) + "'}";
        assertTrue(call("ManulMedia", "sharePng", tooShort).contains("Image unavailable"));
    }
}
