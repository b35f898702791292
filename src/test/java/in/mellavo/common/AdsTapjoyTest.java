/*
 * Checks that a Tapjoy placement started by the ads code passes the currency balance to the game
 * through adsObj.updateTapjoyCash, both when content arrives and when it is dismissed. After
 * AdsMopubTest.start() launches the activity, the test drives the placement by hand through the
 * test hooks on Tapjoy and the placement.
 */
package in.mellavo.common;

import static in.mellavo.common.mopub.AdsMopubTest.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tapjoy.Tapjoy;

import in.mellavo.common.mopub.AdsMopubTest;

import java.util.Arrays;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTapjoyTest {
    @Test
    public void tapjoyContentAndBalanceReachTheGame() throws Exception {
        AppActivity activity = AdsMopubTest.start();
        // Ads started the placement; the balance lookup failed (none set) and left the game untouched.
        assertTrue(js("adsObj.updateTapjoyCash").isEmpty());
        TapjoyContent content = TapjoyContent.get(activity, "Offerwall");
        assertFalse(content.isContentReady());

        Tapjoy.setCurrencyBalanceForTest("coins", 40);
        content.placement.deliverForTest(null);
        assertTrue(content.isContentReady());
        assertEquals(Arrays.asList("40"), js("adsObj.updateTapjoyCash"));
        // Ready content is not requested again.
        content.requestContent();
        assertThrows(IllegalStateException.class, () -> content.placement.deliverForTest(null));

        // Showing the content uses it up, so it is no longer ready.
        content.showContent();
        assertFalse(content.isContentReady());
        Tapjoy.setCurrencyBalanceForTest("coins", 55);
        // The dismissal reads the balance again and sends 55 after the earlier 40.
        content.placement.listenerForTest().onContentDismiss(content.placement);
        assertEquals(Arrays.asList("40", "55"), js("adsObj.updateTapjoyCash"));
        // The dismissal asked for new content.
        content.placement.deliverForTest("no fill");
        // A no-fill answer leaves the content not ready.
        assertFalse(content.isContentReady());
    }
}
