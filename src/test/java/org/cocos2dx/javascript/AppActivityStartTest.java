/*
 * Checks what AppActivity's start leaves behind: open local storage, static holders pointing at
 * the activity, a resume forwarded to the JS game and, after two seconds of looper time, the
 * Flutter bridge and the registered ad units.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.mellavo.GameSpecific;
import in.mellavo.WTRuntime;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.mopub.PSMopubAds;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityStartTest {
    @Test
    public void startSetsUpStorageContextsAndDelayedStart() throws Exception {
        // setup() takes the activity through create, start and resume, but it does not run tasks
        // posted with a delay.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        // Local storage is open and the static parts hold the activity.
        Cocos2dxLocalStorage.setItem("k", "v");
        assertEquals("v", Cocos2dxLocalStorage.getItem("k"));
        assertSame(activity, GameSpecific.getActivity());
        assertNotNull(WTRuntime.get());
        assertNotNull(activity.getmFrameLayout());
        // The resume reached the JS game.
        assertTrue(ShadowLog.getLogsForTag("cocos").stream().anyMatch(l -> l.msg.startsWith("gameSpecificObj.onResume(")));

        // The delayed start brings up the Flutter bridge and registers the ad units.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Both of these need the looper to have run past the delayed start.
        assertNotNull(FlutterBridge.getDartExecutor());
        assertNotNull(PSMopubAds.getAdUnitForPlacementName("VIDEO_1"));
    }
}
