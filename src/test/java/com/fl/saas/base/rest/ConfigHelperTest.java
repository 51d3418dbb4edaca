/*
 * Drives ConfigHelper against the local AdServer, reached through the JVM's HTTP proxy setting,
 * and checks what goes out and what comes back. Each test fires a request, then polls with await,
 * which also runs the Robolectric main looper so that the callbacks AdHttpUtils posts there can
 * run. AdServer.received holds every decrypted body for the asserts. Tests share the server,
 * SharedPreferences cache entries, the crash log file and static fields in DeviceUtil and
 * YdConfig, so tearDown restores the proxy port, the default exception handler and the app-list
 * flag after each test.
 */
package com.fl.saas.base.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.fl.saas.common.listener.ApiSaaSListener;
import com.fl.saas.common.listener.SdkBidListener;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.http.NetDataUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.SPUtil;
import com.fl.saas.ydsdk.manager.YdConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

    /**
     * This is read once when the class loads. The JVM must be started with http.proxyPort set, or
     * unboxing the missing value throws and no test runs. AdServer listens on this same port, so
     * SDK requests go to it whatever their URL's host.
     */
    private static final int PORT = Integer.getInteger("http.proxyPort");
    private static HttpServer server;
    /**
     * Captured per test instance, so tearDown can undo the CrashHandler that a config request may
     * install as the default handler.
     */
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Context context;

    /**
     * Records whichever config callback arrives; request() waits until one of the two fields is
     * set.
     */
    private static class Config implements ApiSaaSListener {
        AdPlace place;
        String failed;

        @Override
        public void onSuccess(AdPlace adPlace) {
            place = adPlace;
        }

        @Override
        public void onFailed(String msg) {
            failed = msg;
        }
    }

    private static class Bid implements SdkBidListener {
        JSONObject response;
        String failed;

        @Override
        public void onSuccess(JSONObject response) {
            this.response = response;
        }

        @Override
        public void onFailed(String msg) {
            failed = msg;
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // One server serves the whole class, so bodies in AdServer.received pile up across tests;
        // lookups match by request id or place rather than by position.
        server = AdServer.start(PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DeviceUtil.init(context, "app1");
    }

    @After
    public void tearDown() {
        // Undoes proxyToClosedPort and the silent-socket redirect, so the next test reaches
        // AdServer again.
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        YdConfig.getInstance().setDisableAppListAccess(false);
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps (about 10 s), idling the paused main looper each
     * round so posted callbacks run, then fails if the condition still does not hold. A callback
     * that throws surfaces from idle() here.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Config request(String placeId) throws InterruptedException {
        Config config = new Config();
        ConfigHelper.getInstance().requestConfig(placeId, config, System.nanoTime());
        await(() -> config.place != null || config.failed != null);
        return config;
    }

    /**
     * Returns the first body posted to path whose key equals value, or null. A body lacking the
     * key gives null from optString and so never matches.
     */
    private static JSONObject received(String path, String key, String value) throws JSONException {
        for (String body : AdServer.received.getOrDefault(path, List.of())) {
            JSONObject json = new JSONObject(body);
            if (value.equals(json.optString(key, null))) {
                return json;
            }
        }
        return null;
    }

    /**
     * Rethrows JSONException as AssertionError, because this runs inside await's BooleanSupplier,
     * which cannot throw checked exceptions.
     */
    private static boolean reported(String placeId, String reqId) {
        try {
            JSONObject report = received("/server/report", "req_id", reqId);
            return report != null && placeId.equals(report.getString("place_id"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Binds a free port chosen by the OS, then closes it on leaving the try. The proxy port then
     * points where connections are refused, so requests fail quickly.
     */
    private static void proxyToClosedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    @Test
    public void requestConfigSendsParsesAndCachesThePlace() throws Exception {
        AdPlace place = request("1001").place;

        assertEquals("1001", place.place_id);
        assertEquals(60, place.cache_time);
        assertEquals(30 * 60 * 1000L, place.cacheValidTime);
        assertEquals(List.of(3, 7), place.advCacheabledList);
        assertTrue(place.isOpenCache && place.isOpenQuickModel);
        AdSource source = place.ad_sources.get(0);
        assertEquals("tag3", source.tagid);
        assertEquals("com.example.Adapter3", source.customClassName);
        assertFalse(source.isCloseButtonShow);
        AdSource bidSource = place.bid_ad_sources.get(0);
        assertEquals(640, bidSource.adSizeW);
        assertEquals("b7", bidSource.buyer_id);
        assertEquals("tag4", place.bottom_ad_sources.get(0).tagid);
        assertEquals("tag5", place.c2s_bid_ad_sources.get(0).tagid);

        JSONObject sent = received("/server/config", "id", place.req_id);
        assertEquals("app1", sent.getJSONObject("app").getString("app_id"));
        assertEquals("android", sent.getJSONObject("device").getString("os"));
        // The cache entry under "<place>_cs" is "<stored time>,<encrypted answer>", and its second
        // part decrypts to the answer holding adplace.
        String[] cache = ((String) SPUtil.getInstance().get("1001_cs", "")).split(",");
        assertEquals("1001", NetDataUtils.parseResponseNew(cache[1]).getJSONObject("adplace").getString("place_id"));
        // The traffic report arrives through its own background post, so it is awaited rather than
        // checked at once.
        await(() -> reported("1001", place.req_id));
    }

    @Test
    public void requestConfigWithinCacheTimeAnswersFromTheCache() throws Exception {
        String reqId = request("1001").place.req_id;
        // With the proxy refused, a network call would fail, so a place can only come from the
        // cache.
        proxyToClosedPort();

        Config cached = new Config();
        ConfigHelper.getInstance().requestConfig("1001", cached, System.nanoTime());

        // No await here: the cached place must be delivered before requestConfig returns, carrying
        // the earlier req_id.
        assertEquals(reqId, cached.place.req_id);
    }

    @Test
    public void requestConfigPastCacheTimeAnswersOnceWithTheStalePlaceOrTheFailure() throws Exception {
        String reqId = request("1001").place.req_id;
        String[] cache = ((String) SPUtil.getInstance().get("1001_cs", "")).split(",");
        // Moves the stored time back by 120,000 so that the test expects the entry to count as
        // past cache time, while the stored answer stays intact.
        SPUtil.getInstance().putString("1001_cs", (Long.parseLong(cache[0]) - 120_000) + "," + cache[1]);

        // The socket is bound but never accepted. The connection completes in the OS backlog but
        // gets no reply, so the request hangs instead of failing.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            Config stale = new Config();
            ConfigHelper.getInstance().requestConfig("1001", stale, System.nanoTime());
            // idleFor advances Robolectric's clock, not wall time. At 299 ms the stale place must
            // not have arrived; at 300 ms it must have.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
            assertNull(stale.place);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(reqId, stale.place.req_id);
            // Closing the socket ends the hanging request, which then fails and logs "req
            // onError". Because the stale place was already delivered, onFailed must not also run.
            silent.close();
            await(() -> ShadowLog.getLogsForTag("YdSDK-API").stream().anyMatch(log -> log.msg.startsWith("req onError")));
            assertNull(stale.failed);
        }

        // On a refused port the request fails at once, so the failure comes first and the stale
        // place must not follow within the same 300 ms.
        proxyToClosedPort();
        Config failed = request("1001");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(failed.place);
    }

    @Test
    public void requestConfigFailsOnABadAnswerOrNoServer() throws Exception {
        // Place 9999 is absent from places.json, so its answer carries only code -1. A traffic
        // report is still sent, with an empty req_id because none is echoed back.
        assertEquals("ret==-1", request("9999").failed);
        await(() -> reported("9999", ""));

        Config undecryptable = new Config();
        // "plain" does not decrypt, so parseResponseNew gives null, and checkConfigObject must
        // reject that with this message.
        assertFalse(ConfigHelper.getInstance().checkConfigObject(NetDataUtils.parseResponseNew("plain"), "9999", false, undecryptable, 0));
        assertEquals("Incorrect configuration information", undecryptable.failed);

        proxyToClosedPort();
        // A refused connection reaches onError and comes back as a failure text with this prefix.
        assertTrue(request("1001").failed.startsWith("config response error:"));
    }

    @Test
    public void crashIsSavedHandedOnAndUploadedWhenThePlaceAsks() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Takes the place of the platform's handler, so the test can see CrashHandler pass the
        // exception on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // The test relies on place 1002's config having installed CrashHandler before the thread
        // below crashes.
        request("1002");

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        // join() returns only after the dying thread has run its uncaught handler, so crash.log is
        // already written.
        assertEquals("boom", handedOn.get(0).getMessage());
        File log = new File(context.getFilesDir(), "crash.log");
        assertTrue(log.exists());

        // A second config for 1002 triggers the upload. The file is deleted only after the post
        // succeeds, so its disappearance marks a finished upload.
        request("1002");
        await(() -> !log.exists());
        assertTrue(AdServer.received.get("/server/crash_log").stream().anyMatch(body -> body.contains("boom")));
    }

    @Test
    public void savedCrashLogIsRemovedWhenThePlaceDoesNotAsk() throws Exception {
        File log = new File(context.getFilesDir(), "crash.log");
        Files.writeString(log.toPath(), "old crash");

        request("1001");

        // Checked without await: for place 1001 the old log must already be gone when the config
        // callback has run, and it must never have been sent.
        assertFalse(log.exists());
        assertTrue(AdServer.received.getOrDefault("/server/crash_log", List.of()).stream().noneMatch(body -> body.contains("old crash")));
    }

    @Test
    public void installedAppsGoOutAsAppList() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(context.getPackageManager()).installPackage(installed);
        DeviceUtil.appList = new JSONArray("[{\"bundle\":\"com.example.installed\"},{\"bundle\":\"com.example.absent\"}]");
        YdConfig.getInstance().setDisableAppListAccess(true);

        String reqId = request("1001").place.req_id;

        JSONArray appList = received("/server/config", "id", reqId).getJSONArray("app_list");
        // Only the package installed in the shadow PackageManager is expected; the absent one is
        // dropped.
        assertEquals("[\"com.example.installed\"]", appList.toString());
        assertEquals(List.of("com.example.installed"), ConfigHelper.getInstance().getInstalleds());
        // Sending the list also stores today's date, in DeviceUtil.getDate's yyyy-MM-dd form,
        // under UPLOAD_DATE.
        assertEquals(DeviceUtil.getDate(), SPUtil.getInstance().get(SPUtil.UPLOAD_DATE, ""));
    }

    @Test
    public void enableQuickAppFollowsThePlace() throws Exception {
        request("1001");
        request("1002");

        assertTrue(ConfigHelper.getInstance().enableQuickApp("1001"));
        assertFalse(ConfigHelper.getInstance().enableQuickApp("1002"));
    }

    @Test
    public void reqSDKBidBringsABidPerSourceOrFails() throws Exception {
        List<AdSource> sources = request("1001").place.bid_ad_sources;
        Bid bid = new Bid();
        ConfigHelper.getInstance().reqSDKBid(sources, "1001", "bid-1", 2000, bid);
        await(() -> bid.response != null || bid.failed != null);

        JSONArray bids = bid.response.getJSONArray("bids");
        assertEquals("tag7", bids.getJSONObject(0).getString("tagid"));
        // AdServer echoes each imp's bidfloor as its price, so 150 and 90 are the floors of the
        // two bid sources.
        assertEquals(150, bids.getJSONObject(0).getInt("price"));
        assertEquals("tag8", bids.getJSONObject(1).getString("tagid"));
        assertEquals(90, bids.getJSONObject(1).getInt("price"));

        proxyToClosedPort();
        Bid none = new Bid();
        ConfigHelper.getInstance().reqSDKBid(sources, "1001", "bid-2", 2000, none);
        await(() -> none.failed != null);
        assertTrue(none.failed.startsWith("config response error:"));
    }

    @Test
    public void reqVideoVerifyAnswersOnlyAVerifiedReward() throws Exception {
        AtomicInteger results = new AtomicInteger();
        // An empty transaction id must never call back; fail() would throw out of a later looper
        // idle.
        ConfigHelper.getInstance().reqVideoVerify("u1", "", "app1", "1001", "", "10", () -> fail("verified without a transaction id"));
        ConfigHelper.getInstance().reqVideoVerify("u1", "", "app1", "1001", "tx1", "10", results::incrementAndGet);

        await(() -> results.get() == 1);
        // Waits past the first result and idles again, so a late second callback would still be
        // counted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.get());
    }

    @Test
    public void sdkTrafficReqPostsTheReport() throws Exception {
        // Only req_id "r-1" and place_id "1003" in the posted report are checked.
        ConfigHelper.getInstance().sdkTrafficReq("r-1", "1003", "g", "t", "tr", true, 12);

        await(() -> reported("1003", "r-1"));
    }
}
