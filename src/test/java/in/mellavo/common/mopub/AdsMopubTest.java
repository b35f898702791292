/*
 * Robolectric tests that drive the MoPub ad layer through the three routes the game uses: "mopub"
 * method calls from Dart over the bridge channel, direct calls on PSMopubAds, and SDK callbacks
 * forced through the ad classes' deliverForTest and emitForTest hooks or the activity's listener
 * methods. setUp runs start(), which wipes static state, boots AppActivity past its delayed init
 * and installs a recording DartExecutor. Results are read from three places: the JSON messages
 * sent to Dart (sent, last), the JS calls logged under the "cocos" tag (js) and the game's own log
 * (logged). Most tests call unitsComputed first, because ad unit ids only arrive from Dart.
 */
package in.mellavo.common.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import app.codec.MethodCall;
import app.codec.StandardMessageCodec;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionsEmitter;
import com.tapjoy.Tapjoy;

import in.mellavo.AdsGameSpecific;
import in.mellavo.UtilTestSupport;
import in.mellavo.common.PSConstants;
import in.mellavo.common.TapjoyContent;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsMopubTest {
    /**
     * Static because the anonymous executor built in static start() appends to it. It is cleared
     * on each start, and entries keep send order, so last() finds the most recent message of an
     * action.
     */
    static final List<JSONObject> toDart = new ArrayList<>();
    AppActivity activity;

    /** Clears the ad classes' and ad stand-ins' static state, starts the game past the delayed init and records what goes to Dart. */
    public static AppActivity start() throws Exception {
        // The reset runs before the activity is built, so listeners, in-flight loads and
        // registered units from a previous test in the same class loader cannot leak into the new
        // game.
        for (Class<?> c : new Class<?>[] {PSMopubAds.class, PSMopubInterstitials.class, PSMopubRewardedVideos.class, PSMopubBanners.class,
                AdsGameSpecific.class, FlutterBridge.class, MoPubInterstitial.class, MoPubRewardedVideos.class, MoPubView.class,
                ImpressionsEmitter.class, TapjoyContent.class, Tapjoy.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Instance fields are skipped, and String fields keep their value, so names and
                // ids set when the class loads survive the reset.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() == String.class) continue;
                f.setAccessible(true);
                Object v = f.get(null);
                // Maps, collections and int arrays are emptied in place, which also works for
                // final fields. Any other final field is then left alone, since it cannot be
                // reassigned.
                if (v instanceof Map) ((Map<?, ?>) v).clear();
                else if (v instanceof Collection) ((Collection<?>) v).clear();
                else if (v instanceof int[]) Arrays.fill((int[]) v, 0);
                else if (Modifier.isFinal(f.getModifiers())) continue;
                else if (f.getType() == boolean.class) f.setBoolean(null, false);
                else if (f.getType() == int.class || f.getType() == long.class) f.setInt(null, 0);
                else f.set(null, f.getType() == Boolean.class ? false : null);
            }
        }
        // Consent on the shared personal-information manager goes back to undecided (null), so the
        // consent tests start from no choice rather than from the previous test's grant or revoke.
        Field consent = PersonalInfoManager.class.getDeclaredField("consentGranted");
        consent.setAccessible(true);
        consent.set(MoPub.getPersonalInformationManager(), null);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Two seconds of looper time run the delayed start that creates the Flutter bridge and
        // registers the placements. The executor swap below needs that engine to exist.
        idle(2);
        // The engine's messenger is swapped for one that also keeps what is sent to Dart.
        toDart.clear();
        // The recorder only overrides send, so messages from Dart still need the original
        // handlers, which are copied over below.
        DartExecutor old = FlutterBridge.getDartExecutor();
        DartExecutor rec = new DartExecutor() {
            @Override
            public void send(String channel, ByteBuffer message, BinaryReply callback) {
                // The caller's buffer is duplicated so its position is left untouched. flip
                // assumes the encoder left the position at the end of the written bytes. The
                // arguments must be a JSON string, otherwise the RuntimeException fails the test.
                // No reply is ever passed to callback.
                ByteBuffer b = message.duplicate();
                b.flip();
                try {
                    toDart.add(new JSONObject((String) StandardMessageCodec.INSTANCE.decodeMethodCall(b).arguments));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        Field handlers = DartExecutor.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        // Copying the handler map keeps dart() working, because the channel handler registered on
        // the old executor now answers through the recorder.
        handlers.set(rec, handlers.get(old));
        Field engine = FlutterBridge.class.getDeclaredField("flutterEngine");
        engine.setAccessible(true);
        Field executor = FlutterEngine.class.getDeclaredField("dartExecutor");
        executor.setAccessible(true);
        // The recorder replaces the dartExecutor of the static engine, so every later send through
        // that engine lands in toDart.
        executor.set(engine.get(null), rec);
        return activity;
    }

    /**
     * Advances the paused main looper and runs the tasks that fall due within that span. idle(0)
     * runs only what is already due.
     */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Plays a "mopub" call from Dart through the bridge's channel; returns the reply's value. */
    static Object dart(String... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put(kv[i], kv[i + 1]);
        Object[] out = new Object[1];
        FlutterBridge.getDartExecutor().handleMessageFromDart(FlutterBridge.CHANNEL,
                StandardMessageCodec.INSTANCE.encodeMethodCall(new MethodCall("mopub", args)), r -> {
                    // The reply buffer is flipped for reading before its envelope is decoded into
                    // the returned value.
                    r.flip();
                    out[0] = StandardMessageCodec.INSTANCE.decodeEnvelope(r);
                });
        return out[0];
    }

    /**
     * The placement's unit, serialized as the JSON that Dart sends back in adUnit arguments. Tests
     * edit this JSON to play Dart-side changes.
     */
    static String unit(String name) {
        return PSMopubAds.getAdUnitForPlacementName(name).getJSONObject().toString();
    }

    /**
     * JS calls are logged as fn("arg"), so the substring drops the name plus the opening paren and
     * quote, and also the closing quote and paren. For adsObj.f("x"), fn.length()+2 starts just
     * after the quote and length-2 ends just before it, giving x. idle(0) first runs posted tasks
     * so that pending calls are logged.
     */
    public static List<String> js(String fn) {
        idle(0);
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("cocos")) {
            if (l.msg.startsWith(fn + "(")) out.add(l.msg.substring(fn.length() + 2, l.msg.length() - 2));
        }
        return out;
    }

    /**
     * Prefix match against the game's log tag; null messages are skipped.
     */
    static boolean logged(String start) {
        return ShadowLog.getLogsForTag("WordPlanet").stream().anyMatch(x -> x.msg != null && x.msg.startsWith(start));
    }

    /**
     * Filters the recorded Dart messages by their action field, keeping send order.
     */
    static List<JSONObject> sent(String action) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : toDart) if (action.equals(o.optString("action"))) out.add(o);
        return out;
    }

    /**
     * Throws IndexOutOfBoundsException when no message with that action was sent, which fails the
     * test.
     */
    static JSONObject last(String action) {
        List<JSONObject> l = sent(action);
        return l.get(l.size() - 1);
    }

    @Before
    public void setUp() throws Exception {
        activity = start();
    }

    private void unitsComputed() {
        // Dart sends the ids by position. The tests below show v1 going to VIDEO_1, v2 to VIDEO_2,
        // int to INTERSTITIAL, rvb to RV_BACKFILL and ban to BANNER.
        assertEquals(true, dart("a", "unitsComputed", "adUnits", "[\"v1\",\"v2\",\"int\",\"rvb\",\"ban\"]"));
    }

    @Test
    public void startUpInitsUnitsOnceSdkAndDartUnitsArrive() throws Exception {
        // Before the ids arrive, the placement already exists with its tracking name, but no
        // initComplete has been sent.
        assertEquals("mopub_1_phone", PSMopubAds.getAdUnitForPlacementName("VIDEO_1").getTrackG());
        assertTrue(sent("initComplete").isEmpty());
        unitsComputed();
        assertEquals("v1", PSMopubAds.getAdUnitForPlacementName("VIDEO_1").getAdUnitId());
        assertEquals("ban", PSMopubAds.getAdUnitForPlacementName("BANNER").getAdUnitId());
        List<Integer> types = new ArrayList<>();
        // The types are sorted so the check does not depend on the order in which the three
        // initComplete messages were sent.
        for (JSONObject o : sent("initComplete")) types.add(o.getInt("mType"));
        Collections.sort(types);
        assertEquals(Arrays.asList(1, 2, 3), types);
        assertEquals(true, dart("a", "configLoaded"));
        // configLoaded from Dart is passed on to JS with an empty argument.
        assertEquals(Arrays.asList(""), js("psMopubAdsObj.dartConfigLoaded"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void tabletRegistersTabletUnits() {
        assertEquals("mopub_backfill_tablet", PSMopubAds.getAdUnitForPlacementName("RV_BACKFILL").getTrackG());
    }

    @Test
    public void interstitialLoadShowClickDismiss() throws Exception {
        unitsComputed();
        // With mType and pType 1, the interstitial unit int is requested.
        assertEquals(true, dart("a", "loadPSAdType", "mType", "1", "pType", "1"));
        // A null error code makes deliverForTest answer the pending request as a successful load.
        MoPubInterstitial i = MoPubInterstitial.deliverForTest("int", null);
        // The JS side gets the load status as an escaped JSON string.
        assertEquals("{\\\"success\\\":true,\\\"adUnitName\\\":\\\"INTERSTITIAL\\\"}", js("adsObj.updatePlacementLoadStatus").get(0));
        assertTrue(last("updatePlacementLoadStatus").getBoolean("success"));
        assertEquals(true, dart("a", "isPlacementAvailable", "adUnit", unit("INTERSTITIAL")));
        // isPlacementPlaying(1) after this show ties type 1 to the interstitial.
        assertTrue(PSMopubAds.showPlacement("INTERSTITIAL", "game", "p1"));
        assertTrue(PSMopubAds.isPlacementPlaying(1));
        assertEquals(1, js("psMopubAdsObj.afterView").size());
        // Clicks and dismissals reach the ad layer through the activity, which acts as the SDK
        // listener.
        activity.onInterstitialClicked(i);
        assertEquals("INTERSTITIAL", last("updateForAdClick").getJSONObject("adUnit").getString("name"));
        activity.onInterstitialDismissed(i);
        assertFalse(PSMopubAds.isPlacementPlaying(1));
        assertTrue(last("updatePlacementStatus").getBoolean("close"));
        // variant 0 reloads at once
        MoPubInterstitial.deliverForTest("int", MoPubErrorCode.NO_FILL);
        // The delivery at all shows that a reload of int was pending, since deliverForTest throws
        // when none is (see retryForcedReloadsReadyUnit). The failed load grants no reward.
        assertTrue(js("adsObj.grantVideoReward").isEmpty());

        // the backfill unit, loaded by placement, rewards on dismissal
        PSMopubAds.loadAdForPlacement("RV_BACKFILL");
        MoPubInterstitial b = MoPubInterstitial.deliverForTest("rvb", null);
        assertTrue(PSMopubAds.showPlacement("RV_BACKFILL", "game", "p1"));
        activity.onInterstitialDismissed(b);
        // Unlike the INTERSTITIAL dismissal above, this dismissal ends in one reward call to JS.
        assertEquals(1, js("adsObj.grantVideoReward").size());
    }

    @Test
    public void rewardedVideoRewardsOnlyAfterFullOrLongView() throws Exception {
        unitsComputed();
        assertEquals(true, dart("a", "loadPSAdType", "mType", "3", "pType", "3"));
        // Loading type 3 asks JS once which rewarded placements to load.
        assertEquals(1, js("adsObj.checkRewardedPlacementsToLoadAd").size());
        MoPubRewardedVideos.deliverForTest("v1", null);
        MoPubRewardedVideos.deliverForTest("v2", null);
        assertTrue(PSMopubAds.isPlacementAvailable("VIDEO_2"));
        // The captured SDK listener lets the test play completion and close events.
        MoPubRewardedVideoListener l = MoPubRewardedVideos.listenerForTest();

        // {completed, seconds open, rewarded}
        int[][] cases = {{1, 6, 1}, {1, 3, 0}, {0, 10, 0}, {0, 16, 1}};
        // Tracing the table: with completion, 6 s open rewards but 3 s does not; without
        // completion, 16 s rewards but 10 s does not. rewards keeps the running total expected in
        // JS.
        int rewards = 0;
        for (int[] c : cases) {
            assertTrue(PSMopubAds.showPlacement("VIDEO_1", "game", "p"));
            assertTrue(PSMopubAds.isPlacementPlaying(3));
            if (c[0] == 1) l.onRewardedVideoCompleted(Collections.singleton("v1"), new MoPubReward());
            // Moving the start time back by c[1] plays the table's seconds of viewing without
            // waiting for them.
            PSMopubRewardedVideos.videoStartedTime -= c[1];
            l.onRewardedVideoClosed("v1");
            rewards += c[2];
            assertEquals(rewards, js("adsObj.grantVideoReward").size());
            assertFalse(PSMopubAds.isPlacementPlaying(3));
            // the closed unit is requested again
            MoPubRewardedVideos.deliverForTest("v1", null);
        }
        // Over the four closes, JS hears rewardedVideoClosed only twice.
        assertEquals(2, js("adsObj.rewardedVideoClosed").size());
    }

    @Test
    public void bannerShowLoadHideFailClick() throws Exception {
        unitsComputed();
        // The banner is shown before any load, and its load answer follows.
        assertTrue(PSMopubAds.showPlacement("BANNER", "home", "p"));
        MoPubView view = MoPubView.deliverForTest("ban", null);
        // The visibility change is made on a posted task, so the looper must run before the check.
        idle(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(last("updatePlacementLoadStatus").getBoolean("success"));
        activity.onBannerClicked(view);
        assertEquals("BANNER", last("updateForAdClick").getJSONObject("adUnit").getString("name"));
        assertTrue(PSMopubAds.hidePlacement("BANNER", "game", "p"));
        // Hiding sets GONE. The failed reload below reports false and leaves the banner hidden.
        assertEquals(View.GONE, view.getVisibility());
        PSMopubAds.loadAdForPlacement("BANNER");
        MoPubView.deliverForTest("ban", MoPubErrorCode.NO_FILL);
        assertFalse(last("updatePlacementLoadStatus").getBoolean("success"));
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void consentFromDartGrantsAndRevokes() throws Exception {
        unitsComputed();
        // optedOut "false" grants consent. The grant shows up in the SDK, in the stored
        // preference, in the Dart status and in two JS calls.
        assertEquals(true, dart("a", "updateMopubConsentStatus", "optedOut", "false", "optReason", "ccpa"));
        assertTrue(MoPub.canCollectPersonalInformation());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString(PSConstants.PREFS_SMAATO_CONSENT, null));
        assertEquals("true", last("updateConsentStatus").getString("status"));
        assertEquals(Arrays.asList("1"), js("psPrivacyObj.setCurrentConsentStatus"));
        // JS receives the choice as "0:" followed by the reason.
        assertEquals(Arrays.asList("0:ccpa"), js("psPrivacyObj.updateUserChosenConsentStatusToGame"));
        assertTrue(logged("InMobi GDPR consent granted"));

        assertEquals(true, dart("a", "updateMopubConsentStatus", "optedOut", "true", "optReason", "ccpa"));
        assertFalse(MoPub.canCollectPersonalInformation());
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString(PSConstants.PREFS_SMAATO_CONSENT, null));
        assertEquals("false", last("updateConsentStatus").getString("status"));
        // JS calls accumulate over the test, so the second status follows the first.
        assertEquals(Arrays.asList("1", "0"), js("psPrivacyObj.setCurrentConsentStatus"));
        assertTrue(logged("InMobi GDPR consent revoked"));
    }

    @Test
    public void grantPendingUntilSdkReadyIsDroppedByLaterRevoke() throws Exception {
        // Marking the SDK as not ready makes the consent calls below wait for initialization.
        UtilTestSupport.set(PSMopubAds.class, "mopubInitComplete", false);
        dart("a", "updateMopubConsentStatus", "optedOut", "false", "optReason", "gdpr");
        dart("a", "updateMopubConsentStatus", "optedOut", "true", "optReason", "gdpr");
        // When init finishes, the later revoke wins over the earlier pending grant, so consent is
        // off and "0" is stored.
        PSMopubAds.initMopubSdkListener().onInitializationFinished();
        unitsComputed();
        assertFalse(MoPub.canCollectPersonalInformation());
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity).getString(PSConstants.PREFS_SMAATO_CONSENT, null));
    }

    @Test
    public void impressionGoesToDartAdjustAndFirebase() throws Exception {
        unitsComputed();
        // adunit_id v2 ties the impression to VIDEO_2, and adgroup_priority 7 becomes the priority
        // sent to Dart.
        ImpressionsEmitter.emitForTest("v2", new JSONObject("{\"adunit_id\":\"v2\",\"adgroup_priority\":7,\"publisher_revenue\":0.02,\"currency\":\"USD\"}"));
        JSONObject o = last("updateAdUnitAfterImpression");
        assertEquals(7, o.getInt("priority"));
        assertEquals("VIDEO_2", o.getJSONObject("adUnit").getString("name"));
        assertEquals(1, js("psMopubAdsObj.afterImpression").size());
        assertTrue(logged("Adjust stand-in: ad revenue from mopub"));
        // The revenue 0.02 is passed on in a firebase-tagged ad_impression_shown log line, in
        // addition to the revenue line checked above.
        assertTrue(ShadowLog.getLogsForTag("firebase").stream().anyMatch(x -> x.msg.startsWith("ad_impression_shown") && x.msg.contains("0.02")));
    }

    @Test
    public void dartActions() throws Exception {
        unitsComputed();
        // No placement plays before any show.
        assertEquals(false, dart("a", "isPlacementPlaying", "adUnit", unit("VIDEO_1")));
        // Type 1 here loads both int and rvb. Each deliverForTest below needs that pending
        // request, or it throws.
        assertEquals(true, dart("a", "loadMopubAdType", "mType", "1"));
        MoPubInterstitial.deliverForTest("rvb", null);
        MoPubInterstitial.deliverForTest("int", MoPubErrorCode.NO_FILL);
        // Dart moves the interstitial to the new id int2. The retry after the failed load then
        // requests int2.
        JSONObject u = new JSONObject(unit("INTERSTITIAL")).put("adUnitId", "int2");
        assertEquals(true, dart("a", "updateAdUnitIdToUse", "adUnit", u.toString()));
        assertEquals(true, dart("a", "retryAdLoad", "adUnit", u.toString()));
        MoPubInterstitial.deliverForTest("int2", null);
        // Unknown actions reply false instead of failing.
        assertEquals(false, dart("a", "noSuchAction"));
    }

    @Test
    public void loadCountsFreeAfterFailure() throws Exception {
        unitsComputed();
        // A second load of the same type is refused while the first is in flight.
        for (String t : new String[] {"1", "3"}) {
            assertEquals(true, dart("a", "loadPSAdType", "mType", t, "pType", t));
            assertEquals(false, dart("a", "loadPSAdType", "mType", t, "pType", t));
        }
        MoPubInterstitial.deliverForTest("int", MoPubErrorCode.NO_FILL);
        MoPubRewardedVideos.deliverForTest("v1", MoPubErrorCode.NO_FILL);
        MoPubRewardedVideos.deliverForTest("v2", MoPubErrorCode.NO_FILL);
        // After int, v1 and v2 have all failed, both types accept a load again.
        for (String t : new String[] {"1", "3"}) assertEquals(true, dart("a", "loadPSAdType", "mType", t, "pType", t));
        // Units updated while their loads are in flight: the answers to those loads free them too.
        assertEquals(true, dart("a", "updateAdUnitIdToUse", "adUnit", unit("INTERSTITIAL")));
        // VIDEO_1 moves to v1b while its v1 load is still pending. INTERSTITIAL is updated with
        // its id unchanged.
        assertEquals(true, dart("a", "updateAdUnitIdToUse", "adUnit", new JSONObject(unit("VIDEO_1")).put("adUnitId", "v1b").toString()));
        MoPubInterstitial.deliverForTest("int", null);
        MoPubRewardedVideos.deliverForTest("v1", MoPubErrorCode.NO_FILL);
        MoPubRewardedVideos.deliverForTest("v2", null);
        // Type 1 is free again after the answer for int, and VIDEO_1 now requests its new id v1b.
        assertEquals(true, dart("a", "loadPSAdType", "mType", "1", "pType", "1"));
        PSMopubAds.loadAdForPlacement("VIDEO_1");
        MoPubRewardedVideos.deliverForTest("v1b", null);
    }

    @Test
    public void retryForcedReloadsReadyUnit() throws Exception {
        unitsComputed();
        PSMopubAds.loadAdForPlacement("INTERSTITIAL");
        MoPubInterstitial.deliverForTest("int", null);
        // After int is loaded, a plain retry requests nothing, so the next delivery throws
        // IllegalStateException because no request is pending.
        dart("a", "retryAdLoad", "adUnit", unit("INTERSTITIAL"));
        assertThrows(IllegalStateException.class, () -> MoPubInterstitial.deliverForTest("int", null));
        // The forced retry requests even a loaded unit, and adLoadForced is cleared once that load
        // answers.
        assertEquals(true, dart("a", "retryAdLoadForced", "adUnit", unit("INTERSTITIAL")));
        MoPubInterstitial.deliverForTest("int", null);
        assertFalse(AdsGameSpecific.adLoadForced.get("INTERSTITIAL"));
    }

    @Test
    public void updateAdUnitsBySequence() throws Exception {
        unitsComputed();
        // Three ids overwrite positions 0 to 2, so VIDEO_1, VIDEO_2 and INTERSTITIAL get n0, n1
        // and n2, while RV_BACKFILL and BANNER keep rvb and ban.
        PSMopubAds.updateAdUnits("[\"n0\",\"n1\",\"n2\"]");
        assertEquals("n1", PSMopubAds.getAdUnitForPlacementName("VIDEO_2").getAdUnitId());
        assertEquals("rvb", PSMopubAds.getAdUnitForPlacementName("RV_BACKFILL").getAdUnitId());
        PSMopubAds.loadAdForPlacement("INTERSTITIAL");
        // The interstitial request now goes out for n2.
        MoPubInterstitial.deliverForTest("n2", null);
        assertTrue(PSMopubAds.isPlacementAvailable("INTERSTITIAL"));
        // entries past the last unit are dropped, those before stay
        PSMopubAds.updateAdUnits("[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]");
        // With six ids, positions 0 to 4 take a to e, so BANNER gets e and f is unused.
        assertEquals("e", PSMopubAds.getAdUnitForPlacementName("BANNER").getAdUnitId());
        MoPubView.deliverForTest("e", null);
    }

    @Test
    public void unknownPlacementNames() throws Exception {
        unitsComputed();
        // Unknown names fail softly: every query and action returns false, and a load does
        // nothing, with no exception thrown.
        assertFalse(PSMopubAds.isPlacementAvailable("NOPE"));
        assertFalse(PSMopubAds.isAnyPlacementAvailable("NOPE:"));
        assertFalse(PSMopubAds.showPlacement("NOPE", "s", "p"));
        assertFalse(PSMopubAds.hidePlacement("NOPE", "s", "p"));
        PSMopubAds.loadAdForPlacement("NOPE");
        assertEquals(false, dart("a", "isPlacementAvailable", "adUnit", "{\"name\":\"NOPE\"}"));
    }
}
