/*
 * Runs JalvilixNetwork's fetches against a local HttpServer whose handler answers paths in
 * redirects with a 302 and a Location, echoes any other path back as its body, and waits two
 * seconds first for the path held in slow. The handler counts requests per path, so a test can
 * tell how many hops a fetch made. within guards calls that could loop forever, and the timeout
 * test sets the static JalvilixCoreSDK.running only for its own run.
 */
package com.jalvilix.androidsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvilix.androidsdk.JalvilixCoreSDK;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Fetches through redirects: where a Location leads, how redirect cycles end, and what a fetch
 * returns when the hop after a redirect times out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class JalvilixNetworkTest {

    private HttpServer server;
    /** Path to Location; other paths answer their own path as text after the delay in slow. */
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    /**
     * Requests per path, HEAD as well as GET; computeIfAbsent keeps the first increment atomic
     * across the pool's threads.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /**
     * volatile because the test thread writes it while handler threads read it; the empty default
     * matches no request path.
     */
    private volatile String slow = "";

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the sleeping handler does not hold
        // up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            String location = redirects.get(path);
            byte[] body = (location == null ? path : "moved").getBytes(StandardCharsets.UTF_8);
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
            } else if (path.equals(slow)) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupted sleep returns without sending any response.
                    return;
                }
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 sends headers only, which HEAD needs; a redirect answers 302 with the
            // body "moved".
            exchange.sendResponseHeaders(location == null ? 200 : 302, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private int count(String path) {
        AtomicInteger n = requests.get(path);
        return n == null ? 0 : n.get();
    }

    /** Runs the call on a thread of its own, so one that never ends fails the test and not the run. */
    private static <T> T within(Callable<T> call) throws Exception {
        // A daemon thread cannot keep the JVM running if the call never returns and shutdownNow
        // cannot stop it.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        try {
            // After 20 seconds get throws a TimeoutException, failing the test well inside its
            // 60-second limit.
            return executor.submit(call).get(20, TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    @Test(timeout = 60000)
    public void redirectsKeepThePortResolveDotPathsAndCyclesEnd() throws Exception {
        redirects.put("/a/b", "/root.txt");
        redirects.put("/dir/page.xml", "./file.txt");
        // A Location holding only a path keeps the server's host and port; the fetched text comes
        // back with a newline added.
        assertEquals("/root.txt\n", JalvilixNetwork.wgetText(url("/a/b"), 1));
        // ./file.txt resolves against /dir/page.xml to /dir/file.txt.
        assertEquals("/dir/file.txt\n", JalvilixNetwork.wgetText(url("/dir/page.xml"), 3));

        // A redirect cycle gives up after 20 redirects.
        redirects.put("/loop", url("/loop"));
        assertNull(within(() -> JalvilixNetwork.wgetText(url("/loop"), 1)));
        // 21 requests: the first one plus 20 followed redirects, after which wgetText gives null.
        assertEquals(21, count("/loop"));
        // getHead reports the same cycle as -1 instead of a status code, while a chain that ends
        // reports the final 200.
        assertEquals(-1, (int) within(() -> JalvilixNetwork.getHead(url("/loop"))));
        assertEquals(200, (int) JalvilixNetwork.getHead(url("/a/b")));
    }

    @Test(timeout = 60000)
    public void redirectIsNotReturnedWhenTheNextHopTimesOut() {
        boolean running = JalvilixCoreSDK.running;
        // The previous value is saved so that the finally block can restore it for the tests that
        // run later.
        JalvilixCoreSDK.running = true;
        try {
            redirects.put("/moved", url("/late"));
            slow = "/late";
            // The 300 and 300 passed in are far below the handler's two-second sleep, so the hop
            // to /late fails, and null shows that the 302's own body is not returned in its place.
            assertNull(JalvilixNetwork.wgetText(url("/moved"), 2, 300, 300));
            // /late was requested twice before the fetch gave up.
            assertEquals(2, count("/late"));
        } finally {
            JalvilixCoreSDK.running = running;
        }
    }

    @Test
    public void encodingKeepsEscapedReservedCharacters() {
        // Already escaped %2F, %26 and %3D stay as they are, so the path and query split the same
        // way, while raw spaces become %20 and the fragment is kept.
        assertEquals("http://h:8080/a%2Fb/c%20d?x=a%26b%3Dc&y=%20z#f",
                JalvilixNetwork.encodeURI("http://h:8080/a%2Fb/c d?x=a%26b%3Dc&y= z#f"));
    }
}
