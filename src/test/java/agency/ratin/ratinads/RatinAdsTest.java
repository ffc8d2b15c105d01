/*
 * Tests the ad SDK against a MockWebServer that plays the ad server. Its dispatcher records every
 * request and answers .png paths with the cover image and other paths except /init with a success
 * body. For /init it returns the ad registered through serve for the type named in the request
 * body, or else a 404 with error 8100. Each test registers ads, drives repos, views or activities,
 * then reads what was sent through sent. Every wait pumps the main looper, because callbacks are
 * delivered there.
 */
package agency.ratin.ratinads;

import agency.ratin.ratinads.controller.AdRepoCallback;
import agency.ratin.ratinads.controller.BaseRepo;
import agency.ratin.ratinads.network.models.ActionRequest;
import agency.ratin.ratinads.network.models.AdRequest;
import agency.ratin.ratinads.network.models.AdResponse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import okhttp3.mockwebserver.Dispatcher;
import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatinAdsTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * These are concurrent collections because the dispatcher writes them on server threads while
     * the test thread reads them.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, MockResponse> ads = new ConcurrentHashMap<>();
    private Context context;
    /**
     * Holds the cover PNG's bytes, read from a path relative to the working directory and served
     * for every .png request.
     */
    private Buffer cover;

    @Before
    public void setUp() throws Exception {
        Robo.asDevice();
        cover = new Buffer().write(Files.readAllBytes(Paths.get("stubs/adserver/data/banner-large.png")));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                if (request.getPath().endsWith(".png")) return new MockResponse().setBody(cover);
                if (!request.getPath().endsWith("/init")) return new MockResponse().setBody("{\"success\":true}");
                // Cloning leaves the body unread so sent() can read it later. The regex keeps only
                // the type's value: a body of {"type":"BANNER_320X50",...} yields BANNER_320X50,
                // while a body with no type stays whole and so matches no ad.
                String type = request.getBody().clone().readUtf8().replaceAll(".*\"type\":\"([^\"]*)\".*", "$1");
                // An unregistered type gets the no-ad answer, which
                // onlyErrorCode8100AndFailedConnectionsReachOnError expects to see as "error: no
                // ad".
                return ads.getOrDefault(type, new MockResponse().setResponseCode(404)
                        .setBody("{\"error\":{\"code\":8100,\"message\":\"no ad\"}}"));
            }
        });
        server.start();
        // Points the SDK at this server; it is set before RatinAds.init and before each test
        // builds its repos.
        System.setProperty("ratinads.url", server.url("/").toString());
        context = RuntimeEnvironment.getApplication();
        RatinAds.init(context, "app-key", "company.example");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void serve(String type, int id) {
        ads.put(type, new MockResponse().setBody("{\"id\":" + id + ",\"campaignId\":" + (id + 10) + ",\"advertiseType\":\"" + type
                + "\",\"cover\":\"" + server.url("/cover.png") + "\",\"url\":\"https://shop.example/" + id + "\"}"));
    }

    /**
     * Returns the bodies of recorded requests whose path ends with the suffix, in arrival order;
     * each body is read from a clone so it can be read again.
     */
    private List<String> sent(String path) {
        List<String> bodies = new ArrayList<>();
        for (RecordedRequest r : requests) if (r.getPath().endsWith(path)) bodies.add(r.getBody().clone().readUtf8());
        return bodies;
    }

    /** Loads with a new repo and waits for the answer: the ad, or "error: message". */
    private Object load(BaseRepo repo, String type) {
        // A one-slot array is used because the callback cannot assign a local; waitFor pumps the
        // looper until either callback has filled it.
        Object[] result = new Object[1];
        repo.load(new AdRequest(type, 222L, 222L), new AdRepoCallback() {
            @Override
            public void onAdFetched(AdResponse ad) {
                result[0] = ad;
            }

            @Override
            public void onError(String errorMessage) {
                result[0] = "error: " + errorMessage;
            }
        });
        Robo.waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Two fresh repos must send the same X-BT-UUID, the value kept under UUID in the "prc"
     * preferences, so the id is not tied to a single repo.
     */
    @Test
    public void everyRequestCarriesTheIdentityHeadersAndOneKeptId() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        // Collects what OkHttp writes to the JVM logger; ShadowLog's entries are added after the
        // loads.
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
        });
        serve("INTERSTITIAL", 3);
        load(new BaseRepo(context), "INTERSTITIAL");
        load(new BaseRepo(context), "INTERSTITIAL");
        RecordedRequest first = requests.get(0);
        assertEquals("app-key", first.getHeader("X-BT-APP-IDENTITY"));
        assertEquals("company.example", first.getHeader("X-BT-COMPANY-IDENTITY"));
        assertEquals("Android", first.getHeader("X-BT-DEVICE-TYPE"));
        assertNotNull(first.getHeader("X-BT-DEVICE-MODEL"));
        assertEquals("35", first.getHeader("X-BT-DEVICE-VERSION"));
        assertEquals("1.0", first.getHeader("X-BT-SDK-VERSION"));
        String uuid = context.getSharedPreferences("prc", Context.MODE_PRIVATE).getString("UUID", null);
        assertEquals(uuid, first.getHeader("X-BT-UUID"));
        assertEquals(uuid, requests.get(1).getHeader("X-BT-UUID"));
        // the log, the JVM's or Android's as OkHttp finds, has the request lines, not the identity or the bodies
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged.add(item.msg);
        assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.contains("/init")));
        assertFalse(logged.toString(), logged.stream().anyMatch(m -> m.contains("app-key") || m.contains(uuid) || m.contains("shop.example")));
    }

    /**
     * The LARGE size asks for BANNER_320X100, and the banner turns visible once its ad has
     * arrived. The test draws a frame before it waits for the view report.
     */
    @Test
    public void bannerShowsItsAdOpensItsUrlAndReportsViewAndClick() {
        serve("BANNER_320X100", 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(activity, BannerAdView.BannerSize.LARGE);
        activity.setContentView(banner);
        Robo.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // a frame on the screen: Robolectric draws none by itself
        banner.draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)));
        Robo.waitFor(() -> !sent("/view").isEmpty());
        assertTrue(sent("/init").get(0).contains("\"type\":\"BANNER_320X100\""));
        // serve was given id 2, which made campaignId 12, so the view reports advertise 2 and
        // campaign 12.
        assertEquals("{\"advertise\":2,\"campaign\":12}", sent("/view").get(0));

        // Child 0 is the cover; tapping it starts ACTION_VIEW on the ad's url and then reports a
        // click.
        banner.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/2", opened.getDataString());
        Robo.waitFor(() -> !sent("/click").isEmpty());
    }

    @Test
    public void bannerSizeComesFromItsXmlAttribute() {
        // The banner is never attached or shown: building it from attributes alone starts a load,
        // and "small" maps to BANNER_320X50.
        new BannerAdView(context, Robolectric.buildAttributeSet().addAttribute(xyz.foxinia.igdownloader.R.attr.banner_size, "small").build());
        Robo.waitFor(() -> !sent("/init").isEmpty());
        assertTrue(sent("/init").get(0).contains("\"type\":\"BANNER_320X50\""));
    }

    /**
     * The first view is allowed to complete before the second view is sent. The second falls
     * within the window and is dropped, while a click sent in the same span still goes out.
     */
    @Test
    public void viewsAreReportedAtMostOncePer30SecondsAfterAResponse() {
        BaseRepo repo = new BaseRepo(context);
        repo.view(new ActionRequest(2, 12));
        Robo.waitFor(() -> sent("/view").size() == 1);
        // Gives the first view's response time to arrive, because the window counts from the
        // response.
        Robo.pause(200);
        repo.view(new ActionRequest(2, 12));
        repo.click(new ActionRequest(2, 12));
        Robo.pause(300);
        assertEquals(1, sent("/view").size());
        assertEquals(1, sent("/click").size());
    }

    /**
     * load() fetches the ad and onAdReady shows it at once, which starts InterstitialActivity from
     * the host. The test then rebuilds that screen from the captured intent, as the system would.
     */
    @Test
    public void interstitialShowsItsCoverCloseOpensItsUrlAndReports() {
        serve("INTERSTITIAL", 3);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<InterstitialAd> ready = new ArrayList<>();
        new InterstitialAd(host, new AdResponseCallback<InterstitialAd>() {
            @Override
            public void onAdReady(InterstitialAd ad) {
                ready.add(ad);
                ad.show();
            }

            @Override
            public void onError(String message) {
            }
        }).load();
        Robo.waitFor(() -> !ready.isEmpty());
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), shown.getComponent().getClassName());

        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, shown).setup().get();
        Robo.waitFor(() -> sent("/view").size() == 1);
        assertEquals("{\"advertise\":3,\"campaign\":13}", sent("/view").get(0));
        // The screen's first container child holds the cover at index 0 and the close button at
        // index 1.
        FrameLayout layout = (FrameLayout) screen.container.getChildAt(0);
        ImageView cover = (ImageView) layout.getChildAt(0);
        assertNotNull(cover.getDrawable());
        cover.performClick();
        assertEquals("https://shop.example/3", shadowOf(screen).getNextStartedActivity().getDataString());
        Robo.waitFor(() -> sent("/click").size() == 1);

        layout.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Both loads go through the same repo: the second is answered from its cache, so /init is sent
     * once and both answers carry the same ad, id 3.
     */
    @Test
    public void aFetchedAdIsServedFromTheCacheWithoutAnotherRequest() {
        serve("INTERSTITIAL", 3);
        BaseRepo repo = new BaseRepo(context);
        AdResponse first = (AdResponse) load(repo, "INTERSTITIAL");
        AdResponse again = (AdResponse) load(repo, "INTERSTITIAL");
        assertEquals(1, sent("/init").size());
        assertEquals(first.getUrl(), again.getUrl());
        assertEquals(Integer.valueOf(3), again.getId());
    }

    @Test
    public void onlyErrorCode8100AndFailedConnectionsReachOnError() throws Exception {
        // No ad is registered for this type, so the dispatcher's 404 with code 8100 reaches
        // onError as "no ad".
        assertEquals("error: no ad", load(new BaseRepo(context), "BANNER_320X50"));
        // Code 8100 on a 400 also reaches onError, carrying the body's message.
        ads.put("BANNER_320X50", new MockResponse().setResponseCode(400).setBody("{\"error\":{\"code\":8100,\"message\":\"bad request\"}}"));
        assertEquals("error: bad request", load(new BaseRepo(context), "BANNER_320X50"));

        // another code, an empty body and a gateway's page: no callback, and no crash
        String[] unanswered = {"{\"error\":{\"code\":1,\"message\":\"other\"}}", "", "<html>Bad Gateway</html>"};
        for (int i = 0; i < unanswered.length; i++) {
            ads.put("INTERSTITIAL", new MockResponse().setResponseCode(502).setBody(unanswered[i]));
            Object[] result = new Object[1];
            new BaseRepo(context).load(new AdRequest("INTERSTITIAL", 222L, 222L), new AdRepoCallback() {
                @Override
                public void onAdFetched(AdResponse ad) {
                    result[0] = ad;
                }

                @Override
                public void onError(String errorMessage) {
                    result[0] = errorMessage;
                }
            });
            // Two /init requests were sent before the loop, so pass i expects 3 + i in total: 3,
            // then 4, then 5.
            int sentSoFar = 3 + i;
            Robo.waitFor(() -> sent("/init").size() == sentSoFar);
            // Waits past the answer, so that any late callback would have filled result before the
            // check.
            Robo.pause(300);
            assertNull(result[0]);
        }

        // With the server down the connection fails, and that failure reaches onError with some
        // message.
        server.shutdown();
        assertTrue(((String) load(new BaseRepo(context), "INTERSTITIAL")).startsWith("error: "));
    }
}
