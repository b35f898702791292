/*
 * Robolectric tests of FlutterBridge with no real Flutter engine: the ToDart shadow replaces
 * DartExecutor.send and records everything sent, and fromDart pushes bytes in through
 * handleMessageFromDart and decodes the reply envelope. start clears the static engine and the
 * isMovingToFlutter flag, starts a GameServer whose address goes into a system property, builds
 * the game and idles 1.6 s past PSUtil's delayed init, so every test begins with the bridge
 * freshly up. js() reads the JS calls logged under "cocos". The tests cover lifecycle messages,
 * dispatch of Dart calls, corrupt input and how the Flutter screen affects the game's counting of
 * resumes.
 */
package in.mellavo.common.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.PointerIcon;
import android.view.ViewGroup;

import app.codec.ErrorEnvelopeException;
import app.codec.MethodCall;
import app.codec.StandardMessageCodec;

import gameserver.GameServer;

import in.mellavo.common.PSMiniGames;
import in.mellavo.common.User;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlutterBridgeTest.ToDart.class, instrumentedPackages = "io.flutter.embedding.engine.dart")
public class FlutterBridgeTest {
    /** Records what goes to Dart: bridge calls decoded ("method arguments"), other channels as text. */
    @Implements(DartExecutor.class)
    public static class ToDart {
        /**
         * Static and shared by every test; start clears it.
         */
        public static final List<String> sent = new ArrayList<>();

        @Implementation
        protected void send(String channel, ByteBuffer message, BinaryMessenger.BinaryReply callback) {
            // The duplicate keeps the caller's buffer as it was; flip turns the written bytes into
            // readable ones, so the message must arrive with its position at the end of its
            // content.
            ByteBuffer bytes = message.duplicate();
            bytes.flip();
            if (channel.equals(FlutterBridge.CHANNEL)) {
                MethodCall call = StandardMessageCodec.INSTANCE.decodeMethodCall(bytes);
                sent.add(call.method + " " + call.arguments);
            } else {
                sent.add(channel + " " + StandardCharsets.UTF_8.decode(bytes));
            }
        }
    }

    static GameServer server;
    ActivityController<AppActivity> game;

    /** Starts the game with no Flutter engine yet and runs past PSUtil's delayed init. */
    public static ActivityController<AppActivity> start() throws Exception {
        server = new GameServer();
        // The address start returns is what the game is pointed at.
        System.setProperty("wordplanet.server", server.start());
        Field engine = FlutterBridge.class.getDeclaredField("flutterEngine");
        engine.setAccessible(true);
        // Nulling the static engine makes each test start with the bridge down, as on a fresh
        // launch.
        engine.set(null, null);
        FlutterViewActivity.isMovingToFlutter = false;
        ToDart.sent.clear();
        ShadowLog.clear();
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        // 1600 ms runs past the delayed init; a shorter idle would leave the bridge down.
        idle(1600);
        return c;
    }

    public static void stop() {
        server.stop();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last bridge message, expected as sendData with the JSON written with ' for ". */
    public static void assertSent(String json) {
        // Only the last message sent is compared.
        assertEquals("sendData " + json.replace('\'', '"'), ToDart.sent.get(ToDart.sent.size() - 1));
    }

    public static Intent screenOpened(AppActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(FlutterViewActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    public static List<String> js() {
        // Runs tasks already due, so calls posted to the main thread show up in the log.
        idle(0);
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos")) {
            out.add(item.msg);
        }
        return out;
    }

    @Before
    public void setUp() throws Exception {
        game = start();
    }

    @After
    public void tearDown() {
        stop();
    }

    private static Object fromDart(String channel, ByteBuffer message) {
        ByteBuffer[] answer = new ByteBuffer[1];
        FlutterBridge.getDartExecutor().handleMessageFromDart(channel, message, r -> answer[0] = r);
        // A handler that doesn't reply during the call, or at all, gives null.
        if (answer[0] == null) {
            return null;
        }
        answer[0].flip();
        try {
            return StandardMessageCodec.INSTANCE.decodeEnvelope(answer[0]);
        } catch (ErrorEnvelopeException e) {
            // An error envelope becomes its message text, so tests can compare it as a string.
            return e.getMessage();
        }
    }

    private static Object call(String method, Object args) {
        return fromDart(FlutterBridge.CHANNEL, StandardMessageCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)));
    }

    @Test
    public void lifecycleGoesToDartOnceTheBridgeIsUp() {
        // onStart and onResume ran before the delayed init: dropped, not fatal.
        String dropped = "Flutter not started yet, message dropped:{\"route\":\"psUtil\",\"action\":\"onResume\"}";
        // onStart and onResume came before the bridge was up and were logged as dropped.
        assertTrue(ShadowLog.getLogsForTag("WordPlanet").stream().anyMatch(l -> dropped.equals(l.msg)));
        game.pause();
        assertSent("{'route':'psUtil','action':'onPause'}");
        game.stop();
        assertSent("{'route':'psUtil','action':'onStop'}");
    }

    @Test
    public void dartCallsAreDispatchedAndAnswered() {
        Map<String, Object> args = new HashMap<>();
        args.put("a", "handleMiniGamesData");
        args.put("score", 12);
        assertEquals(true, call(PSMiniGames.BOGGLE, args));
        args.put("a", "unknownAction");
        // An action the handler doesn't know is answered with false, not an error.
        assertEquals(false, call("mopub", args));
        assertEquals(true, call("data_privacy", "{\"dp\":1}"));
        List<String> js = js();
        assertEquals(List.of("psMiniGamesObj.handleMiniGamesData(\"{\\\"score\\\":12}\")",
                "psPrivacyObj.updateUserPrivacyDataFromDart(\"{\\\"dp\\\":1}\")"), js.subList(js.size() - 2, js.size()));
        // A method with no registered handler is answered with this error text.
        assertEquals("No handler for chess", call("chess", args));
        // A mini-game call with no event name cannot be handled.
        assertTrue(((String) call(PSMiniGames.BOGGLE, new HashMap<>())).contains("NullPointerException"));
    }

    @Test
    public void corruptMessageIsAnsweredWithAnError() {
        // 42 is no type tag the codec knows, so decoding fails and the error goes back to Dart.
        assertEquals("java.lang.IllegalArgumentException: Unknown value type 42",
                fromDart(FlutterBridge.CHANNEL, ByteBuffer.wrap(new byte[] {42, 0})));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void flutterScreenKeepsTheGameFromCountingAResume() {
        User.showPrivacy("dark", "1", "2", "3", "4", "5");
        // 'g' and 'c' aren't among the arguments passed here; they are added before the message is
        // sent.
        assertSent("{'route':'privacy','theme':'dark','r':'1','tr':'2','g':'15','c':'0','cc':'3','su':'4','law':'5'}");
        Intent intent = screenOpened(game.get());
        assertTrue(intent.getBooleanExtra(FlutterViewActivity.EXTRA_PRIVACY_SCREEN, false));
        long resumes = resumes();

        game.pause();
        ActivityController<FlutterViewActivity> screen = Robolectric.buildActivity(FlutterViewActivity.class, intent).setup();
        // The flag is set while the game hands over to the Flutter screen.
        assertTrue(FlutterViewActivity.isMovingToFlutter);
        // The fr-rCA qualifier reaches Dart as the locale "fr-CA".
        assertTrue(ToDart.sent.contains("flutter/localization [\"fr-CA\"]"));
        game.stop();
        // Stopping the game while moving to Flutter doesn't count as background time.
        assertEquals(0, AppActivity.getBackGroundTime());

        // Dart asks for a cursor: the screen's content shows it.
        fromDart("flutter/mousecursor", ByteBuffer.wrap("text".getBytes(StandardCharsets.UTF_8)));
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        assertEquals(PointerIcon.TYPE_TEXT, content.getChildAt(0).getPointerIcon().getType());

        screen.pause();
        game.restart().start().resume();
        screen.stop();
        // Once the game is back in front, the screen's stop clears the flag.
        assertFalse(FlutterViewActivity.isMovingToFlutter);
        // Coming back from the Flutter screen sends no extra onResume to the game's JS.
        assertEquals(resumes, resumes());
    }

    private static long resumes() {
        return js().stream().filter(s -> s.startsWith("gameSpecificObj.onResume")).count();
    }
}
