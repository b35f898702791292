/*
 * Keeps one Flutter engine for the whole process and carries JSON messages both ways over a single
 * method channel. setActivity creates the engine once and registers onMessageFromDart. Outgoing
 * messages go through send, after which sendDataToFlutterModule can open FlutterViewActivity from
 * the stored activity. Incoming calls are decoded, routed by handleDartCall to the ad, mini-game
 * or privacy code, and always answered with exactly one envelope. The activity, the engine and the
 * banner-position flag are shared static state.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.nio.ByteBuffer;

import app.codec.MethodCall;
import app.codec.StandardMessageCodec;

import in.mellavo.common.PSMiniGames;
import in.mellavo.common.PSPrivacy;
import in.mellavo.common.mopub.PSMopubAds;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONObject;

/**
 * Static bridge between native code and the Flutter module. Both ways one channel carries method
 * calls encoded with the project's StandardMessageCodec. Every message to Dart is the call
 * "sendData" whose argument is the JSON text (with "route" and "action"). Calls from Dart are
 * dispatched by call.method (the route) and answered with a success or error envelope. Buffers
 * handed to the messenger hold their bytes between 0 and the position, as the codec leaves them.
 * Until setActivity has run there is no engine: messages are logged and dropped.
 */
public class FlutterBridge {
    /**
     * One name both registers the handler for incoming calls and addresses outgoing ones.
     */
    public static final String CHANNEL = "in.mellavo/flutter_bridge";
    private static final String METHOD_SEND_DATA = "sendData";

    /**
     * The latest activity given; screens are started from it.
     */
    private static Activity activity;
    /**
     * Created from the first activity only; later setActivity calls keep this engine and its
     * handler.
     */
    private static FlutterEngine flutterEngine;
    /**
     * Read only when a screen is opened, so a change affects later screens, not one already
     * showing.
     */
    private static boolean flutterBannerPositionTop;

    public static void setActivity(Activity a) {
        activity = a;
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(a);
            flutterEngine.getDartExecutor().setMessageHandler(CHANNEL, FlutterBridge::onMessageFromDart);
        }
    }

    /**
     * Null until setActivity has started the engine.
     */
    public static DartExecutor getDartExecutor() {
        return flutterEngine == null ? null : flutterEngine.getDartExecutor();
    }

    public static void setFlutterBannerPositionTop(boolean top) {
        flutterBannerPositionTop = top;
    }

    /**
     * The shorter overloads set every omitted flag to false.
     */
    public static void sendDataToFlutterModule(String json, boolean shouldKnockKnock) {
        sendDataToFlutterModule(json, shouldKnockKnock, false, false);
    }

    public static void sendDataToFlutterModule(String json, boolean shouldKnockKnock, boolean isPrivacyScreen) {
        sendDataToFlutterModule(json, shouldKnockKnock, isPrivacyScreen, false);
    }

    /**
     * With shouldKnockKnock the Flutter screen is opened after the message is sent, with the flags
     * as extras. isPrivacyScreen is true only from User.showPrivacy (mini games pass false); the
     * code gives it no other meaning, so the screen only receives it.
     */
    public static void sendDataToFlutterModule(String json, boolean shouldKnockKnock, boolean isPrivacyScreen, boolean shouldShowFlutterBanner) {
        // When the engine is missing the message is dropped and the screen is not opened either.
        if (!send(json)) {
            return;
        }
        if (shouldKnockKnock) {
            Intent intent = new Intent(activity, FlutterViewActivity.class);
            intent.putExtra(FlutterViewActivity.EXTRA_PRIVACY_SCREEN, isPrivacyScreen);
            intent.putExtra(FlutterViewActivity.EXTRA_SHOW_BANNER, shouldShowFlutterBanner);
            intent.putExtra(FlutterViewActivity.EXTRA_BANNER_TOP, flutterBannerPositionTop);
            activity.startActivity(intent);
        }
    }

    /**
     * Sends {"route": route, "action": state}. A failing put is ignored and the object built so
     * far is still sent. A null state leaves out the "action" key, since org.json's put removes a
     * key given null.
     */
    public static void sendStateToFlutterModule(String route, String state) {
        JSONObject stateInfo = new JSONObject();
        try {
            stateInfo.put("route", route);
            stateInfo.put("action", state);
        } catch (Exception e) {}
        send(stateInfo.toString());
    }

    private static boolean send(String json) {
        if (flutterEngine == null) {
            Log.i("WordPlanet", "Flutter not started yet, message dropped:" + json);
            return false;
        }
        // The codec leaves the bytes before the position, which is how the messenger takes them.
        ByteBuffer message = StandardMessageCodec.INSTANCE.encodeMethodCall(new MethodCall(METHOD_SEND_DATA, json));
        // No reply callback is given, so any answer from Dart is not read.
        flutterEngine.getDartExecutor().send(CHANNEL, message);
        return true;
    }

    /**
     * Every incoming message gets exactly one reply, because decode and handler failures are
     * caught and turned into an error envelope.
     */
    private static void onMessageFromDart(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        ByteBuffer answer;
        try {
            // Read from the start whether the sender left the position at 0 or at the end.
            message.rewind();
            MethodCall call = StandardMessageCodec.INSTANCE.decodeMethodCall(message);
            Log.i("WordPlanet", "Call from Dart:" + call.method);
            Object result = handleDartCall(call);
            // A handler that returns null is reported the same way as a route nobody handles.
            if (result == null) {
                answer = StandardMessageCodec.INSTANCE.encodeErrorEnvelope("unknown_route", "No handler for " + call.method, null);
            } else {
                answer = StandardMessageCodec.INSTANCE.encodeSuccessEnvelope(result);
            }
        } catch (Exception e) {
            Log.i("WordPlanet", "Call from Dart failed:" + e);
            // Any exception, from decoding or from a handler, becomes code "error" with the
            // exception's text as message and no details.
            answer = StandardMessageCodec.INSTANCE.encodeErrorEnvelope("error", e.toString(), null);
        }
        // Like the messages sent, the reply holds its bytes before the position.
        reply.reply(answer);
    }

    /**
     * Returns the handler's result, or null when no handler takes the route.
     */
    private static Object handleDartCall(MethodCall call) {
        // A null method makes the String switch throw a NullPointerException, which
        // onMessageFromDart turns into an "error" envelope.
        switch (call.method) {
            case "mopub":
                return PSMopubAds.handleDartCall(call);
            // The six mini-game routes share one handler, which gets the whole call and so can
            // tell them apart by call.method.
            case PSMiniGames.LETTER_RUSH:
            case PSMiniGames.BOGGLE:
            case PSMiniGames.ANAGRAM:
            case PSMiniGames.WORD_SEARCH:
            case PSMiniGames.PSCONTENT:
            case PSMiniGames.LETTER_HUNT:
                return PSMiniGames.handleDartCall(call);
            case "data_privacy":
                // A String argument is passed as is, anything else as its JSON text.
                PSPrivacy.sendDataPrivacyStatesToGame(String.valueOf(JSONObject.wrap(call.arguments)));
                // true makes the caller send a success envelope instead of "unknown_route".
                return true;
        }
        return null;
    }
}
