/*
 * Drives the app through Robolectric from a logged-in home screen into each of its web pages and
 * checks what they do. One test covers the H5 page: in-page routing and back navigation, its
 * WebView settings, remote links, and APK downloads over http, to a closed port, to a 404 and to a
 * slow local https server. The other tests cover the agreement page's URL, the form body the
 * feedback page posts, and the customer service entries when WeChat is not installed. The helpers
 * from H5BridgeTest do the login and find the next activity, its WebView and URL.
 */
package com.velverix.dj;

import static com.velverix.dj.H5BridgeTest.loginToHome;
import static com.velverix.dj.H5BridgeTest.nextOf;
import static com.velverix.dj.H5BridgeTest.urlOf;
import static com.velverix.dj.H5BridgeTest.webOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.device.DeviceSearchActivity;
import com.velverix.dj.module.direction.DirectionActivity;
import com.velverix.dj.module.feedback.FeedbackActivity;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.other.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's web pages from its start: the H5 page's history and APK links (one unreachable), the
 * agreement page, the feedback page and customer service.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void freshBus() {
        AppRun.clean();
    }

    @Test
    public void h5BackAndApkDownload() throws Exception {
        // Each test logs in with its own phone number, so no two tests share a user.
        HomeActivity home = loginToHome("13900000911");
        home.findViewById(R.id.rly_view_2).performClick();
        home.findViewById(R.id.tv_time_change).performClick();
        H5Activity page = nextOf(H5Activity.class);
        WebView web = webOf(page);
        String first = urlOf(page);
        assertTrue(first.endsWith("#subpages/my/time_record"));

        // The page follows a link to another route; Robolectric's WebView keeps no history of
        // its own, so the test records each page it shows
        ShadowWebView shadow = shadowOf(web);
        shadow.pushEntryToHistory(first);
        String second = "file:///android_asset/h5/index.html#/pages/index/points?id=3";
        // A true result together with the next assertion shows that the client loads an in-app
        // asset route into this same WebView itself, rather than leaving the load to the WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, second));
        assertEquals(second, urlOf(page));
        shadow.pushEntryToHistory(second);
        // With two entries recorded, back returns to the first route, and the activity must stay
        // open instead of finishing.
        back(page);
        assertEquals(first, web.getUrl());
        assertFalse(page.isFinishing());

        // The page takes no mixed content, and its scripts read no other file or address
        WebSettings settings = web.getSettings();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());

        // A link to a remote page opens in the system browser, not in this page
        String remote = "https://www.vendor.example/#/news";
        // The remote link is taken over as well, but it is handed to an ACTION_VIEW intent while
        // the page stays on its first route.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, remote));
        Intent browser = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(remote, browser.getDataString());
        assertEquals(first, web.getUrl());

        // APK links are taken over https only: a plain http link starts nothing
        int closedPort;
        // Binds a free loopback port and closes it at once, so the port is known to have had no
        // listener a moment ago. The http and https links below both point at it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        shadow.getDownloadListener().onDownloadStart("http://127.0.0.1:" + closedPort + "/app-release.apk",
                "test", "attachment", "application/octet-stream", 0);
        // Checked at once rather than awaited: the http link must not open the progress popup at
        // all.
        assertTrue(AppRun.popup() == null);

        // An APK link where nothing listens: the popup closes and the user is told
        shadow.getDownloadListener().onDownloadStart("https://127.0.0.1:" + closedPort + "/app-release.apk",
                "test", "attachment", "application/octet-stream", 0);
        assertTrue(AppRun.await(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppRun.popup() == null);

        // Then an APK link the server has not, and one served in pieces
        byte[] apk = new byte[96 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // The key store is written into the app's cache dir. httpsServer deletes any earlier copy
        // before writing it again.
        File store = new File(page.getCacheDir(), "tls.p12");
        HttpsServer server = httpsServer(store);
        server.createContext("/missing.apk", ex -> {
            byte[] notFound = "not found".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, notFound.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(notFound);
            }
        });
        server.createContext("/app-release.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int at = 0; at < apk.length; at += 8192) {
                    out.write(apk, at, 8192);
                    out.flush();
                    // The 100 ms pause after each of the 12 pieces stretches the download to about
                    // 1.2 s, so the polling below can see the popup's percentage between the start
                    // and the end.
                    sleep(100);
                }
            }
        });
        server.start();
        try {
            // The closed-port case already left the error toast, so without this reset the next
            // await would pass at once.
            ShadowToast.reset();
            String base = "https://127.0.0.1:" + server.getAddress().getPort();
            shadow.getDownloadListener().onDownloadStart(base + "/missing.apk", "test", "attachment", "application/octet-stream", 0);
            assertTrue(AppRun.await(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertTrue(AppRun.popup() == null);
            // A 404 must neither leave the popup open nor start the installer.
            assertNull(shadowOf(AppRun.app()).getNextStartedActivity());

            String url = base + "/app-release.apk";
            shadow.getDownloadListener().onDownloadStart(url, "test", "attachment", "application/octet-stream", apk.length);
            List<String> shown = new ArrayList<>();
            Intent[] installer = new Intent[1];
            // Each poll records the popup's text only when it differs from the last one recorded,
            // and the loop ends once an activity has been started. The wait is 20 s, against about
            // 1.2 s of serving.
            assertTrue(AppRun.await(() -> {
                if (AppRun.popup() != null) {
                    String text = AppRun.texts(AppRun.popup().getContentView()).trim();
                    if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                        shown.add(text);
                    }
                }
                installer[0] = shadowOf(AppRun.app()).getNextStartedActivity();
                return installer[0] != null;
            }, 20000));
            assertEquals("00.0%", shown.get(0));
            // The pattern accepts 10.0% to 99.9% only, so some value strictly between the start
            // and the finish must have been shown.
            assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("[1-9]\\d\\.\\d%")));
            assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
            assertEquals("application/vnd.android.package-archive", installer[0].getType());
            // The installer is handed the file through the app's FileProvider, with leave to read it
            String data = installer[0].getDataString();
            assertTrue(data, data.startsWith("content://com.velverix.dj.fileprovider/files/"));
            assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The saved file is found in filesDir by the URI's last segment, and its bytes must
            // equal the served array exactly.
            File file = new File(page.getFilesDir(), installer[0].getData().getLastPathSegment());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertTrue(AppRun.popup() == null);
        } finally {
            server.stop(0);
            // httpsServer set these trust store properties. Clearing them stops later tests from
            // trusting this run's certificate.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    /**
     * An https server on 127.0.0.1 with a new certificate for that address, which the app's client
     * trusts while the trust store properties stay set.
     */
    private static HttpsServer httpsServer(File store) throws Exception {
        // keytool -genkeypair fails when the alias already exists in the store, so a store left by
        // an earlier run is removed first.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "testpass")
                .redirectErrorStream(true).start();
        // The output (stderr merged in) is drained before waitFor, so keytool cannot block on a
        // full pipe. An exit code other than 0 fails the test here.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "testpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only the key managers are given. Null trust managers and null randomness make the JSSE
        // fall back to its defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // The same file serves as trust store, so the only certificate trusted through these
        // properties is the one the server presents.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "testpass");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    @Test
    public void agreementPageShowsItsPageAndTitle() {
        HomeActivity home = loginToHome("13900000912");
        home.findViewById(R.id.rly_view_2).performClick();
        home.findViewById(R.id.tv_settings).performClick();
        SettingActivity settings = nextOf(SettingActivity.class);
        settings.findViewById(R.id.tv_yonghu).performClick();
        DirectionActivity page = nextOf(DirectionActivity.class);
        assertTrue(AppRun.screen(page).contains("用户协议"));
        assertEquals("https://www.vendor.example/user_agreement.html", urlOf(page));
    }

    /**
     * The PostingWebView shadow replaces Robolectric's for this test only, so the page's postUrl
     * call can be read back.
     */
    @Test
    @Config(shadows = PostingWebView.class)
    public void feedbackPostsTheUsersDetails() {
        HomeActivity home = loginToHome("13900000913");
        home.findViewById(R.id.rly_view_2).performClick();
        home.findViewById(R.id.tv_feedback).performClick();
        FeedbackActivity page = nextOf(FeedbackActivity.class);
        assertTrue(AppRun.screen(page).contains("反馈"));
        PostingWebView web = Shadow.extract(webOf(page));
        UserCache.UserInfo info = UserCache.getUser().getUserInfo();
        // The backend gives an empty avatar, which the page is sent as it is; values are percent-encoded
        assertEquals("nickname=%E7%94%A8%E6%88%B70913&avatar=&openid=" + info.getUserNo(), new String(web.postData, StandardCharsets.UTF_8));
        assertTrue(web.postUrl.startsWith("https://"));
    }

    @Test
    public void customerServiceWithoutWeChat() {
        // A new user: home sends them on to find their device
        HomeActivity home = H5BridgeTest.loginToHome("13900000914", false);
        DeviceSearchActivity search = nextOf(DeviceSearchActivity.class);
        // It first asks for the Bluetooth permissions, then the user can't find their device
        assertTrue(AppRun.await(() -> AppRun.popup() != null, 10000));
        search.findViewById(R.id.tv_no_device).performClick();
        AppRun.idle(300);
        // The customer service button sits inside the popup that opened after the "no device"
        // click.
        AppRun.popup().getContentView().findViewById(R.id.btn_kefu).performClick();
        AppRun.idle(300);
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // The popup must stay open after the toast, so the user remains on the same choice.
        assertTrue(AppRun.popup() != null);

        // The reset keeps the first toast from satisfying the check for the home screen's customer
        // service entry.
        ShadowToast.reset();
        home.findViewById(R.id.rly_view_2).performClick();
        home.findViewById(R.id.tv_kefu).performClick();
        AppRun.idle(300);
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    /** A full press of the back key. */
    private static void back(android.app.Activity activity) {
        // Both the down and the up event are sent, since a back handler may act on either one. The
        // idle afterwards lets the queued work run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.idle(100);
    }

    /**
     * The server handler can throw only IOException, so an interrupt is caught here and the
     * thread's interrupt flag is set again.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Records what a page is sent by postUrl, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Package-private so the test can read them. Both stay null until the page calls postUrl.
         */
        String postUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Only records the arguments: nothing is loaded into the WebView.
            this.postUrl = url;
            this.postData = postData;
        }
    }
}
