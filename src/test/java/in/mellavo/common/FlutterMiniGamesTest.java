/*
 * Checks that mini-game and privacy calls from the game turn colon-separated argument strings into
 * route and action messages for the Dart side, and that playGame also opens the Flutter screen.
 * FlutterBridgeTest starts the activity, and its ToDart shadow records every message sent to Dart
 * in sent. The instrumentedPackages setting lets Robolectric apply that shadow to classes in the
 * Dart engine package. assertSent compares a sent message, and screenOpened returns the activity
 * that was started.
 */
package in.mellavo.common;

import static in.mellavo.common.flutter.FlutterBridgeTest.assertSent;
import static in.mellavo.common.flutter.FlutterBridgeTest.js;
import static in.mellavo.common.flutter.FlutterBridgeTest.screenOpened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.codec.MethodCall;

import in.mellavo.common.flutter.FlutterBridgeTest;
import in.mellavo.common.mopub.PSMopubAds;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlutterBridgeTest.ToDart.class, instrumentedPackages = "io.flutter.embedding.engine.dart")
public class FlutterMiniGamesTest {
    AppActivity game;

    @Before
    public void setUp() throws Exception {
        game = FlutterBridgeTest.start().get();
    }

    @After
    public void tearDown() {
        FlutterBridgeTest.stop();
    }

    @Test
    public void miniGameMessagesGoToDart() {
        PSMiniGames.initMiniGames("LetterRush:Boggle");
        List<String> sent = FlutterBridgeTest.ToDart.sent;
        // Each listed name gets its own init message in order, so LetterRush's is next to last,
        // ahead of Boggle's.
        assertEquals("sendData {\"route\":\"LetterRush\",\"action\":\"init\"}", sent.get(sent.size() - 2));
        assertSent("{'route':'Boggle','action':'init'}");
        // For Boggle the five fields become named values: t-3 gives 3 tickets, then tournament
        // Spring, 50 coins, event time 3600 and FTUE delay 10.
        PSMiniGames.configData("Boggle", "t-3:Spring:50:3600:10");
        assertSent("{'route':'Boggle','action':'config','ticketsRequiredToPlay':3,'tournamentName':'Spring','coinsRequiredToPlay':50,'eventTime':3600,'ftuePlayDelay':10}");
        // LetterHunt's fields are passed as a plain list instead.
        PSMiniGames.configData("LetterHunt", "t-2:Fall");
        assertSent("{'route':'LetterHunt','action':'config','config':['t-2','Fall']}");
        // Only the first field is used: TRUE enables play-another and x is ignored.
        PSMiniGames.updatePlayAnotherStatus("Boggle", "TRUE:x");
        assertSent("{'route':'Boggle','action':'updatePlayAnotherStatus','enablePlayAnother':true}");
        PSMiniGames.sendIconForOutro("Boggle:4:120");
        assertSent("{'route':'Boggle','action':'update_data','icon':4,'curCoins':120}");
        PSMiniGames.onRewardVideoComplete("Boggle");
        assertSent("{'route':'Boggle','action':'onreward_complete'}");
        // Names map to content keys: LetterRush to anagram, WordSearch to word_search, and
        // LetterHunt unchanged; each is set to 1.
        PSMiniGames.initPSContent("LetterRush:WordSearch:LetterHunt");
        assertSent("{'route':'PSContent','action':'init','anagram':1,'word_search':1,'LetterHunt':1}");
        PSMiniGames.initLetterHunt("cfg");
        assertSent("{'route':'LetterHunt','action':'init','config':'cfg'}");
        // None of these calls opens an activity.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void playGameOpensTheScreenWithBannerFlagAndPosition() {
        PSMopubAds.shouldShowFlutterBanner(true);
        // The four fields give tickets 5, end time 90000, event ev1 and theme forest.
        PSMiniGames.playGame("LetterRush", "5:90000:ev1:forest");
        assertSent("{'route':'LetterRush','action':'open','currentTickets':5,'endTimeStamp':90000,'miniEventID':'ev1','puzzleTheme':'forest'}");
        Intent intent = screenOpened(game);
        // showFlutterBanner follows the last shouldShowFlutterBanner call, and privacyScreen is
        // false for a game screen.
        assertEquals("[flutterBannerTop, privacyScreen, showFlutterBanner]=[true, false, true]", extras(intent));

        PSMopubAds.shouldShowFlutterBanner(false);
        // LetterHunt passes its argument string whole as info.
        PSMiniGames.playGame("LetterHunt", "a:b");
        assertSent("{'route':'LetterHunt','action':'open','info':'a:b'}");
        assertEquals("[flutterBannerTop, privacyScreen, showFlutterBanner]=[false, false, false]", extras(screenOpened(game)));
    }

    /**
     * Sorts the extras by key, so the text is the same whatever order the Bundle keeps.
     */
    private static String extras(Intent i) {
        TreeMap<String, Object> m = new TreeMap<>();
        for (String k : i.getExtras().keySet()) {
            m.put(k, i.getExtras().get(k));
        }
        return m.keySet() + "=" + m.values();
    }

    @Test
    public void privacyMessagesGoToDart() {
        PSPrivacy.checkAndCancelDeleteRequestOnLogin("ref1", "g1");
        assertSent("{'route':'data_privacy','action':'checkAndSendCancelDeletionRequestOnLogin','refId':'ref1','gid':'g1'}");
        PSPrivacy.triggerStatusUpdateForDataPrivacyRequestsOnDart();
        assertSent("{'route':'data_privacy','action':'updateDataRequestStatus'}");
        PSPrivacy.triggerCancelDeleteRequestOnDart();
        assertSent("{'route':'data_privacy','action':'sendCancelDeletionRequest'}");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void badTicketFieldSendsConfigWithoutItsFields() {
        // Without the t- prefix, none of the five fields is sent, not only the tickets.
        PSMiniGames.configData("Boggle", "t3:Spring:50:3600:10");
        assertSent("{'route':'Boggle','action':'config'}");
    }

    @Test
    public void unknownDartEventIsTakenWithoutCallingTheGame() {
        int before = js().size();
        // handleDartCall reports the call as taken yet sends no script to the game for an event it
        // does not know.
        assertTrue(PSMiniGames.handleDartCall(new MethodCall("Boggle", Map.of("a", "noSuchEvent", "score", 3))));
        assertEquals(before, js().size());
    }
}
