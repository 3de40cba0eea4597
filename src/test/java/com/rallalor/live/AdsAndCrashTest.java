/*
 * Runs the ad and crash paths end to end on the AppTest harness. It covers native ads and banners
 * in the ad strip, the main screen's ad card and drawer images, the interstitial shown on back,
 * and crash reporting. serve() starts a local HTTP server that feeds images and captures posted
 * reports, and back() turns System.exit into an exception so the test can continue. stopServer
 * runs after every test and undoes the process-wide changes: it stops the server, clears the proxy
 * properties and restores the default time zone.
 */
package com.rallalor.live;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.InterstitialAdManager;
import com.cc.promote.ads.BannerAdView;
import com.cc.promote.ads.NativeAdHolder;
import com.cc.promote.ads.NativeAdManager;
import com.cc.promote.ads.PlacementIdProvider;
import com.facebook.ads.NativeAd;
import com.rallalor.live.common.AdConfig;
import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.ui.HelpActivity;
import com.rallalor.live.ui.SettingActivity;
import com.rallalor.live.utils.CrashHandler;
import com.rallalor.live.utils.CrashReporter;
import com.rallalor.live.utils.Md5Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Robolectric really decode and scale bitmaps, which the pixel-width checks
 * need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsAndCrashTest extends AppTest {
    /**
     * 3,600,000 ms. Because it is long, products such as 72 * HOUR cannot overflow int.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private HttpServer server;
    /**
     * Captured per test instance so that stopServer can restore it after interstitialRules
     * replaces the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
        // If left set, these would route later tests' HTTP through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        TimeZone.setDefault(zone);
    }

    private void installFacebook() {
        // The ad code shows nothing unless this package is installed, as the second test checks.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
    }

    private static void offer(NativeAd ad, Bitmap icon) {
        // Offering null, as resetApp does, leaves no native ad to show.
        NativeAdManager.getInstance(AdConfig.getPromoteProvider()).offer(new NativeAdHolder(ad, icon));
    }

    /** Serves this file's PNG on 127.0.0.1; answers the posted requests' bodies in a queue. */
    private BlockingQueue<String> serve() throws Exception {
        // The relative path assumes the test runs from the module directory.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/play.png"));
        // Holds up to ten unread posts; an eleventh add would throw inside the handler.
        final BlockingQueue<String> posted = new ArrayBlockingQueue<>(10);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = png;
            // Anything other than a POST gets the PNG, whatever the path. A POST is recorded as
            // "URI body" and answered with ok.
            if (exchange.getRequestMethod().equals("POST")) {
                posted.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = "ok".getBytes();
            }
            // The exact length is sent, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return posted;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void adStripShowsTheNativeAdElseABannerAndClearsOnPause() {
        installFacebook();
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        offer(new NativeAd("Lamp", "", "Install", new NativeAd.Image("http://a/icon"), null), icon);
        // setup() runs create, start and resume, so the strip is filled before the asserts run.
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        ViewGroup strip = (ViewGroup) controller.get().findViewById(R.id.ad_layout);

        View nativeAd = strip.getChildAt(0);
        assertEquals("Lamp", ((TextView) nativeAd.findViewById(R.id.title)).getText());
        assertEquals(View.GONE, nativeAd.findViewById(R.id.url).getVisibility());
        assertEquals("Install", ((TextView) nativeAd.findViewById(R.id.btn_click)).getText());
        // == checks identity: the view must hold this very Bitmap, not a copy.
        assertTrue(((BitmapDrawable) ((ImageView) nativeAd.findViewById(R.id.icon)).getDrawable()).getBitmap() == icon);

        // Pausing must remove the ad views, not just hide them, so the child count drops to 0.
        controller.pause();
        assertEquals(0, strip.getChildCount());

        NativeAdManager.getInstance(AdConfig.getPromoteProvider()).offer(null);
        controller.resume();
        assertTrue(strip.getChildAt(0) instanceof BannerAdView);
        // The AppTest config is 360dp wide at xhdpi (2x), so full width is 720 px, and 100 px is
        // 50dp.
        assertEquals(720, strip.getLayoutParams().width);
        assertEquals(100, strip.getLayoutParams().height);
    }

    @Test
    public void noAdsWithoutFacebookOrOnNarrowScreensAndPlacementsRotate() {
        // No package is installed yet, so the strip stays empty even on the default wide screen.
        ViewGroup strip = (ViewGroup) Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(R.id.ad_layout);
        assertEquals(0, strip.getChildCount());

        installFacebook();
        // At 160dp wide the strip stays empty even with the package present.
        RuntimeEnvironment.setQualifiers("w160dp-h320dp-mdpi");
        strip = (ViewGroup) Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(R.id.ad_layout);
        assertEquals(0, strip.getChildCount());

        PlacementIdProvider provider = AdConfig.getPromoteProvider();
        // Resetting the shared index makes the sequence start at the first id, whatever earlier
        // tests drew.
        AdConfig.nativeIndex = 0;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ids.add(provider.getPlacementId());
        }
        // Three ids rotate, so the fourth call wraps back to the first.
        assertEquals("[YOUR_NATIVE_PLACEMENT_ID_1, YOUR_NATIVE_PLACEMENT_ID_2, YOUR_NATIVE_PLACEMENT_ID_3, YOUR_NATIVE_PLACEMENT_ID_1]", ids.toString());
    }

    @Test
    public void mainScreenCardAndDrawerShowTheFetchedAndScaledImages() throws Exception {
        serve();
        installFacebook();
        // No bitmap is offered, so both images must come from the local server over HTTP.
        offer(new NativeAd("Lamp", "A bright lamp", "Install", new NativeAd.Image(url("/icon.png")),
                new NativeAd.Image(url("/cover.png"))), null);
        SettingActivity activity = startScreen();
        View card = activity.findViewById(R.id.view_ad);
        View drawerAd = activity.findViewById(R.id.view_ad_nav);
        // Polls up to 100 times at 100 ms each, about ten seconds, until both the card and the
        // drawer ad are visible.
        for (int i = 0; i < 100 && (card.getVisibility() != View.VISIBLE || drawerAd.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(100);
            idle();
        }
        // A final pause lets image loads that finish after the views became visible land before
        // the size checks.
        Thread.sleep(300);
        idle();

        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Lamp", ((TextView) activity.findViewById(R.id.tv_ad_title)).getText());
        assertEquals("Install", ((TextView) activity.findViewById(R.id.btn_ad)).getText());
        // The cover must be 64 px narrower than ly_dim; if ly_dim is 720 px, the cover is 656.
        int coverWidth = activity.findViewById(R.id.ly_dim).getWidth() - 64;
        assertEquals(coverWidth, bitmap(activity, R.id.iv_ad_cover).getWidth());
        // 72 px is 36dp at xhdpi.
        assertEquals(72, bitmap(activity, R.id.iv_ad_icon).getWidth());
        assertEquals(View.VISIBLE, drawerAd.getVisibility());
        assertEquals(activity.findViewById(R.id.iv_nav_bg).getWidth(), bitmap(activity, R.id.iv_ad_nav_cover).getWidth());
    }

    private static Bitmap bitmap(android.app.Activity activity, int id) {
        // Throws ClassCastException if the view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Back on the main screen; answers the exit status it tried. */
    private String back(SettingActivity activity) {
        // Installed right before the key press and removed in finally, so a thrown exit does not
        // leave exits blocked.
        stopExit();
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Returning normally means the key press ended without calling System.exit.
            return "no exit";
        } catch (SecurityException e) {
            // The message is "exit" followed by the status, as built in stopExit.
            return e.getMessage();
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void backShowsTheInterstitialAndEndsTheProcess() {
        // 72 hours back is well past the first-use day, so the interstitial is allowed.
        Prefs.putLong(app, "first_use_time", System.currentTimeMillis() - 72 * HOUR);
        InterstitialAdManager.getInstance().setShows(true);
        // "exit 0" shows the back key ended the process with status 0.
        assertEquals("exit 0", back(startScreen()));
        assertEquals(1, Prefs.getInt(app, "ad_show_count", 0));
        // The stored show time must be recent, within an hour of now.
        assertTrue(System.currentTimeMillis() - Prefs.getLong(app, "last_ad_time", 0L) < HOUR);
    }

    @Test
    public void interstitialRules() {
        // Noon, whatever the hour: an hour back and forth stays on the same day.
        long now = System.currentTimeMillis();
        // The offset is 12h − (now mod 24h). At 03:00 UTC that is +9h, which makes now exactly
        // 12:00 local; at 20:00 UTC it is −8h.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % (24 * HOUR)), "noon"));
        // App.onCreate stamped first use a moment ago, so this is still the first-use day.
        SettingActivity activity = startScreen();

        InterstitialAdManager.getInstance().setShows(true);
        back(activity);
        assertEquals("none on the first-use day", 0, Prefs.getInt(app, "ad_show_count", 0));

        Prefs.putLong(app, "first_use_time", now - 72 * HOUR);
        InterstitialAdManager.getInstance().setShows(false);
        back(activity);
        assertEquals("not counted when not shown", 0L, Prefs.getLong(app, "last_ad_time", 0L));

        InterstitialAdManager.getInstance().setShows(true);
        back(activity);
        assertEquals(1, Prefs.getInt(app, "ad_show_count", 0));
        // Moving last_ad_time back half an hour tests the one-hour gap without waiting.
        Prefs.putLong(app, "last_ad_time", now - HOUR / 2);
        back(activity);
        assertEquals("not within the hour", 1, Prefs.getInt(app, "ad_show_count", 0));
        // 61 minutes back clears the one-hour gap, so the second show of the day counts.
        Prefs.putLong(app, "last_ad_time", now - HOUR - 60000);
        back(activity);
        assertEquals(2, Prefs.getInt(app, "ad_show_count", 0));
        long second = Prefs.getLong(app, "last_ad_time", 0L);
        // The same 61 minutes would pass the gap, so only the two-a-day cap can keep last_ad_time
        // unchanged.
        Prefs.putLong(app, "last_ad_time", now - HOUR - 60000);
        back(activity);
        assertEquals("two a day at most", now - HOUR - 60000, Prefs.getLong(app, "last_ad_time", 0L));
        // The second show wrote its own time, not the back-dated value.
        assertTrue(second >= now);

        // 25 hours back lands on the previous day at 11:00, so the count restarts and this show
        // makes it 1.
        Prefs.putLong(app, "last_ad_time", now - 25 * HOUR);
        back(activity);
        assertEquals("a new day starts again", 1, Prefs.getInt(app, "ad_show_count", 0));
    }

    @Test
    public void uncaughtExceptionIsCountedReportedAndHandedOn() throws Exception {
        BlockingQueue<String> posted = serve();
        // With the proxy set, the reporter's HTTP request reaches the local server, and the
        // request URI it records is then the full absolute URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // App.onCreate installed it as the default handler.
        assertTrue(handler instanceof CrashHandler);
        final List<Throwable> handedOn = new ArrayList<>();
        // Replacing the handler's defaultHandler field through reflection captures each exception
        // it hands on, so the calls can be counted.
        ReflectionHelpers.setField(handler, "defaultHandler", (Thread.UncaughtExceptionHandler) (t, e) -> handedOn.add(e));

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // One uncaught exception raises anr_tracker from 0 to 1000.
        assertEquals(1000, CrashHandler.getPrefs(app).getInt("anr_tracker", 0));
        assertEquals("boom", handedOn.get(0).getMessage());
        // poll waits up to 20 s for the posted report and gives null on timeout.
        String report = posted.poll(20, TimeUnit.SECONDS);
        assertNotNull(report);
        assertTrue(report.startsWith("http://reports.example/upload.php to=" + "crash-reports%40mail.example&version=1&data="));
        // The Base64 data after "&data=" (6 characters) is decrypted with the same key rule the
        // sender uses.
        String body = decrypt(report.substring(report.indexOf("&data=") + 6));
        assertTrue(body.startsWith("Exception:uncatched\n"));
        assertTrue(body.contains("java.lang.IllegalStateException: boom"));
        // The body ends with the count, a blank line and the stored UUID.
        assertTrue(body.endsWith("ErrorCount: 1\n\n" + CrashHandler.getUuid(app)));

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        // The tracker held 1000 before this crash, so the report counts 1001 (stored value plus
        // one), just as the first report showed 0 plus one.
        assertTrue(decrypt(posted.poll(20, TimeUnit.SECONDS).split("&data=")[1]).contains("ErrorCount: 1001\n"));
        // Both crashes were handed on to the previous handler.
        assertEquals(2, handedOn.size());
    }

    private static String decrypt(String data) throws Exception {
        // The key is the first 16 hex characters of an MD5 digest: 16 bytes for AES-128, matching
        // the sender's key length.
        String key = new Md5Util().md5("email=crash-reports@mail.example").substring(0, 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // Reverses the sender's steps: Base64 decode, then AES decrypt, then UTF-8.
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    @Test
    public void caughtExceptionIsAppendedToCrashLog() throws Exception {
        // With false, the exception is logged as caught and appended to crash.log in the app's
        // files directory.
        CrashReporter.getInstance().logException(app, new RuntimeException("caught one"), false);
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Exception:catched"));
        assertTrue(log.contains("java.lang.RuntimeException: caught one"));
    }
}
