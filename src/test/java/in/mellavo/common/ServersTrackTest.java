/*
 * Starts a local game server and clears the Track, User and Game state before each test, then
 * waits for what reaches the server's track/sync endpoint. One test launches the activity and
 * expects the first-launch event. The other sets the contexts directly and calls
 * trackCounterImmediate with and without a stored user, checking the tr record's fields and their
 * order.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static in.mellavo.UtilTestSupport.set;

import android.content.Context;

import gameserver.GameServer;

import in.mellavo.Game;
import in.mellavo.GameSpecific;
import in.mellavo.UtilTestSupport;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Immediate tracking posts to the local game server's track/sync. */
@RunWith(RobolectricTestRunner.class)
public class ServersTrackTest {
    private GameServer server;

    private List<JSONObject> awaitTracked() throws InterruptedException {
        // Waits up to 6 seconds for a first post but returns the list either way, so an empty
        // result shows up in the assertion that follows.
        UtilTestSupport.await(() -> !server.received("track", "sync").isEmpty(), 6);
        return server.received("track", "sync");
    }

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        System.setProperty("wordplanet.server", server.start());
        set(Controller.class, "context", null);
        set(Controller.class, "requestQueue", null);
        set(User.class, "user", null);
        set(Track.class, "trackingMap", new HashMap<String, Boolean>());
        set(Game.class, "game", null);
        Game.isFirstLaunch = false;
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so later tests in the same JVM do not inherit the address of a stopped server.
        System.clearProperty("wordplanet.server");
    }

    @Test
    public void firstLaunchIsTrackedBeforeAnyRefId() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        List<JSONObject> tracked = awaitTracked();
        // Exactly one post: first launch, sent with the placeholder rid and game id 15 before any
        // user is stored.
        assertEquals(1, tracked.size());
        JSONObject d = tracked.get(0);
        assertEquals("dummy_refid", d.getString("rid"));
        assertEquals("15", d.getString("gid"));
        assertTrue(d.getString("tr").startsWith("dummy_refid:first_launch:start:"));
    }

    @Test
    public void recordNeedsRefIdAndKeepsServerFieldOrder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        User.setContext(app);
        Track.setContext(app);
        PSUtil.setContext(app);
        GameSpecific.initLocalStorage(app);
        // No user is stored yet, so this call sends nothing to track/sync.
        Track.trackCounterImmediate("level", "lost", "lab", "p1", "p2", "p3", "p4", "p5", "p6");
        assertFalse(ShadowLog.getLogsForTag("WordPlanet").stream().anyMatch(l -> l.msg.startsWith("Sending request track/sync")));

        Cocos2dxLocalStorage.setItem("planet_user.json", "{\"refId\":\"u1\",\"trackingRefId\":\"t1\",\"name\":\"\",\"email\":\"\",\"gender\":\"\","
                + "\"fbid\":\"\",\"curDevice\":\"\",\"deviceHash\":\"\",\"infoHash\":\"\",\"created\":\"\"}");
        Track.trackCounterImmediate("level", "won", "lab", "p1", "p2", "p3", "p4", "p5", "p6");
        JSONObject d = awaitTracked().get(0);
        // rid carries trackingRefId t1, while gps carries refId u1.
        assertEquals("t1", d.getString("rid"));
        assertEquals("u1", d.getString("gps"));
        String tr = d.getString("tr");
        // After p4 the order changes: the version code and a numeric value come next, then p6
        // before p5, and the record ends with ^, as in
        // t1:level:won:lab:p1:p2:p3:p4:<version>:<number>:p6:p5:^.
        assertTrue(tr, tr.matches("t1:level:won:lab:p1:p2:p3:p4:" + PSUtil.getVersionCode() + ":\\d+:p6:p5:\\^"));
    }
}
