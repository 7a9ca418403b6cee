/*
 * Tests XyHttpUtils GET handling of response envelopes against a JDK HttpServer bound to a
 * loopback port. For every path, the server answers with whatever the body field holds at request
 * time. Each test sets body and calls get, which starts the request, then drains the main looper
 * until a listener callback marks completion. Code 0 must yield data parsed into the listener's
 * type. Other codes and non-JSON bodies must reach onError with a message.
 */
package com.syvivel.xyhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * BaseHttpUtils with OnXyTListener against a local HTTP server answering a fixed body.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseHttpUtilsTest {

    static class Item {
        String name;
        int count;
    }

    private HttpServer server;
    private String body;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // body is read per request, so a test can change it between calls.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which can differ from the string's character
            // count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs a GET and waits on the main looper for the listener; returns {data, error}. */
    private <T> Object[] get(Class<T> cls) throws InterruptedException {
        // Slot 2 is a done flag that either callback sets. The loop waits at most 500 rounds of 10
        // ms, about 5 s, then returns whatever has been filled.
        Object[] result = new Object[3];
        XyHttpUtils.get(url).execute(new OnXyTListener<T>(cls) {
            @Override
            protected void onError(String throwable, Exception e) {
                result[1] = throwable;
                result[2] = true;
            }

            @Override
            protected void onSuccess(T data) {
                result[0] = data;
                result[2] = true;
            }
        });
        for (int i = 0; i < 500 && result[2] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void successEnvelopeIsParsedIntoTheListenersType() throws Exception {
        body = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"name\":\"a\",\"count\":12}}";
        Object[] result = get(Item.class);
        assertEquals("a", ((Item) result[0]).name);
        assertEquals(12, ((Item) result[0]).count);
        // A numeric data value requested as String is expected as the text "12".
        body = "{\"code\":0,\"msg\":\"ok\",\"data\":12}";
        assertEquals("12", get(String.class)[0]);
    }

    @Test
    public void errorCodesAndBadBodiesReachOnError() throws Exception {
        // Code 140002 is expected to replace the server's msg with a fixed message.
        body = "{\"code\":140002,\"msg\":\"expired\",\"data\":null}";
        Object[] result = get(String.class);
        assertNull(result[0]);
        assertEquals("登录过期强制跳转到登录", result[1]);
        // Any other nonzero code passes the server's msg through unchanged.
        body = "{\"code\":500,\"msg\":\"bad request\",\"data\":null}";
        assertEquals("bad request", get(String.class)[1]);
        body = "<html>not json</html>";
        assertEquals("json格式错误", get(String.class)[1]);
    }
}
