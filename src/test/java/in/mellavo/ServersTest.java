/*
 * Tests the Event leaderboard refresh, and the MachineLearningData ring and its sync, against a
 * local GameServer, with contexts wired the way the alarm receiver wires them. Leaderboard tests
 * store the player's event record, trigger a refresh or call processResponse directly, then read
 * the rank and board back from Event statics. ML tests store a seven-slot record dated some days
 * back and call incMLData. They then check both the save request sent before the roll and the
 * rolled record. Controller, Event and MachineLearningData statics are cleared before every test,
 * so nothing carries over.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static in.mellavo.UtilTestSupport.set;

import android.content.Context;

import gameserver.GameServer;

import in.mellavo.common.Controller;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Leaderboard and ML data sync against the local game server, as the alarm receiver runs them. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Started per test; its address goes into the wordplanet.server property.
     */
    private GameServer server;

    static void await(BooleanSupplier done) throws InterruptedException {
        // Fails the test unless done turns true within 6 seconds.
        assertTrue(UtilTestSupport.await(done, 6));
    }

    static boolean logged(String msg) {
        return UtilTestSupport.logged("WordPlanet", msg);
    }

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        System.setProperty("wordplanet.server", server.start());
        // The contexts below are set before storage is opened and before the statics are cleared.
        Context app = RuntimeEnvironment.getApplication();
        // What the alarm receiver sets; Controller finds its context through Track.
        set(Controller.class, "context", null);
        set(Controller.class, "requestQueue", null);
        Track.setContext(app);
        Util.setContext(app);
        PSUtil.setContext(app);
        GameSpecific.initLocalStorage(app);
        set(Event.class, "leaderboardHashMap", null);
        set(Event.class, "userNewRank", 0);
        set(MachineLearningData.class, "isLoaded", false);
    }

    @After
    public void tearDown() {
        // Restores the US locale that the ring test changes.
        Locale.setDefault(Locale.US);
        server.stop();
        // Cleared so that no later test class sees this server's address.
        System.clearProperty("wordplanet.server");
    }

    private static void storeEvent(String member, int score) throws Exception {
        // dataForSync is a JSON string inside the record; the first test checks that it is the
        // body the refresh sends.
        JSONObject sync = new JSONObject().put("Member", member).put("Score", score);
        // userRank stays 3 in every stored record.
        Cocos2dxLocalStorage.setItem("events_leaderboard.json",
                new JSONObject().put("dataForSync", sync.toString()).put("score", score).put("userRank", 3).toString());
    }

    @Test
    public void refreshLeaderboardRanksStoredScoreAgainstServerBoard() throws Exception {
        // At first only rival is on the server's board: a score of 80 with nothing higher ranks 1.
        storeEvent("rival", 80);
        Event.refreshLeaderboard();
        await(() -> Event.getLeaderboardHashMap() != null);
        assertEquals(1, Event.getUserNewRank());

        set(Event.class, "leaderboardHashMap", null);
        // The board keeps rival 80 from the first request and adds me 50. One score is higher, so
        // the rank is 2.
        storeEvent("me", 50);
        Event.refreshLeaderboard();
        await(() -> Event.getLeaderboardHashMap() != null);
        // The second request's body is the stored dataForSync.
        assertEquals("{\"Member\":\"me\",\"Score\":50}", server.received("events", "refreshLeaderBoard").get(1).toString());
        HashMap<String, Integer> board = Event.getLeaderboardHashMap();
        assertEquals(2, board.size());
        assertEquals(80, (int) board.get("rival"));
        assertEquals(50, (int) board.get("me"));
        assertEquals(2, Event.getUserNewRank());
        // The refresh leaves the stored rank of 3 unchanged.
        assertEquals(3, Event.getUserRank());
    }

    @Test
    public void rankCountsOnlyHigherScoresAndBadReplyChangesNothing() throws Exception {
        storeEvent("me", 50);
        // Loads the stored record, so the reply is ranked against a score of 50.
        Event.load();
        JSONArray lb = new JSONArray();
        String[] members = { "a", "b", "me", "c" };
        // Only a scores above 50; b ties and does not count, so the rank is 1 + 1 = 2.
        int[] scores = { 80, 50, 50, 30 };
        for (int i = 0; i < 4; i++) {
            lb.put(new JSONObject().put("Member", members[i]).put("Score", scores[i]));
        }
        // A reply shaped like the server's: status, controller events, action refreshLeaderBoard,
        // and the board as a JSON string under lb.
        GameSpecific.processResponse(new JSONObject().put("s", true).put("c", "events").put("a", "refreshLeaderBoard")
                .put("d", new JSONObject().put("lb", lb.toString())).toString());
        assertEquals(2, Event.getUserNewRank());
        HashMap<String, Integer> board = Event.getLeaderboardHashMap();
        assertEquals(4, board.size());

        // A non-JSON reply leaves both the rank and the very same map object.
        GameSpecific.processResponse("<html>502 Bad Gateway</html>");
        assertEquals(2, Event.getUserNewRank());
        assertSame(board, Event.getLeaderboardHashMap());
    }

    /**
     * Dates are written in US English; the German-locale test checks that they are read back
     * alike.
     */
    private static String daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -n);
        return new SimpleDateFormat("E MMM dd yyyy", Locale.US).format(c.getTime());
    }

    private static JSONObject ml(int lastIndex, int daysAgo) throws Exception {
        // Seven slots per series; the index and date record which slot was written last, and when.
        return new JSONObject("{\"refId\":\"r1\",\"daysSinceInstall\":3,\"totalMem\":2048,\"lastUpdatedIndex\":" + lastIndex
                + ",\"lastUpdatedDate\":\"" + daysAgo(daysAgo) + "\",\"hourOfDay\":[0,1,2,3,4,5,6],\"appOpen\":[1,2,3,4,5,6,7],"
                + "\"coinBalance\":[10,20,30,40,50,60,70],\"countryCode\":\"IN\",\"city\":\"Pune\",\"deviceModel\":\"Pixel\"}");
    }

    private static JSONObject stored() throws Exception {
        return new JSONObject(Cocos2dxLocalStorage.getItem("planet_ml.json"));
    }

    @Test
    public void incMLDataSyncsThenRollsToNewDayAndCounts() throws Exception {
        Cocos2dxLocalStorage.setItem("planet_ml.json", ml(5, 1).toString());
        MachineLearningData.incMLData("appOpen");
        MachineLearningData.incMLData("appOpen");

        // One sync, before the roll: the stored days oldest first, then location and install fields.
        await(() -> server.received("mlData", "save").size() == 1);
        // Slots go out oldest first. Last index 5 makes slot 6 the oldest, so hourOfDay [0..6] is
        // sent as 6:0:1:2:3:4:5 and coinBalance as 70:10:20:30:40:50:60.
        JSONObject d = server.received("mlData", "save").get(0);
        assertEquals("15", d.getString("gameId"));
        assertEquals("r1^v3^15^3^2048^6:0:1:2:3:4:5^7:1:2:3:4:5:6^70:10:20:30:40:50:60^IN^^Pune^^^^^^Pixel^", d.getString("data"));
        // Two increments on the same new day send only one request.
        assertEquals(1, ShadowLog.getLogsForTag("WordPlanet").stream().filter(l -> l.msg.startsWith("Sending request mlData/save")).count());

        JSONObject s = stored();
        // One day later, the index moves from 5 to 6.
        assertEquals(6, s.getInt("lastUpdatedIndex"));
        assertEquals(daysAgo(0), s.getString("lastUpdatedDate"));
        // Slot 6 is cleared, then counts both calls: 2.
        assertEquals("[1,2,3,4,5,6,2]", s.getJSONArray("appOpen").toString());
        // The balance carries forward from slot 5: 60.
        assertEquals("[10,20,30,40,50,60,60]", s.getJSONArray("coinBalance").toString());
        // Slot 6 of hourOfDay holds the current hour.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), s.getJSONArray("hourOfDay").getInt(6));
    }

    @Test
    public void ringRollsOverSeveralDaysAndAtMostAWeek() throws Exception {
        // Three days from slot 5 wrap round: 6, 0 and 1 are cleared, balances carried forward. The
        // saved date is read alike after the device's language changes.
        Locale.setDefault(Locale.GERMANY);
        Cocos2dxLocalStorage.setItem("planet_ml.json", ml(5, 3).toString());
        MachineLearningData.incMLData("appOpen");
        JSONObject s = stored();
        // 5 + 3 = 8, and 8 mod 7 gives slot 1.
        assertEquals(1, s.getInt("lastUpdatedIndex"));
        assertEquals(daysAgo(0), s.getString("lastUpdatedDate"));
        assertEquals("[0,1,3,4,5,6,0]", s.getJSONArray("appOpen").toString());
        // Slot 5's balance of 60 is copied into each cleared slot.
        assertEquals("[60,60,30,40,50,60,60]", s.getJSONArray("coinBalance").toString());

        // A month away clears one whole lap and keeps today's slot where the days lead.
        set(MachineLearningData.class, "isLoaded", false);
        // Thirty days from slot 2: the move is capped at seven slots, 2 + 7 = 9, and 9 mod 7 gives
        // slot 2 again, with every slot cleared.
        Cocos2dxLocalStorage.setItem("planet_ml.json", ml(2, 30).toString());
        MachineLearningData.incMLData("appOpen");
        s = stored();
        assertEquals(2, s.getInt("lastUpdatedIndex"));
        assertEquals("[0,0,1,0,0,0,0]", s.getJSONArray("appOpen").toString());
        // Slot 2's balance of 30 fills the whole ring.
        assertEquals("[30,30,30,30,30,30,30]", s.getJSONArray("coinBalance").toString());
        // One save per roll, so two in this test.
        await(() -> server.received("mlData", "save").size() == 2);
    }

    @Test
    public void unreachableServerIsOnlyLogged() throws Exception {
        // With the server stopped, both requests fail.
        server.stop();
        storeEvent("me", 50);
        // Dated today, so no roll and no change to the record is expected.
        String ml = ml(5, 0).toString();
        Cocos2dxLocalStorage.setItem("planet_ml.json", ml);
        Event.refreshLeaderboard();
        MachineLearningData.syncMLData();
        // Each failure is only logged.
        await(() -> logged("event notif log: request failure") && logged("ml data log: request failure"));
        assertEquals(0, Event.getUserNewRank());
        assertNull(Event.getLeaderboardHashMap());
        // The local ML record is kept unchanged.
        assertEquals(ml, Cocos2dxLocalStorage.getItem("planet_ml.json"));
    }
}
