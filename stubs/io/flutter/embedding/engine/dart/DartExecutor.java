// Stand-in for the Flutter engine's DartExecutor: there is no Dart VM here. What is sent to Dart is only logged
// (tag "flutter") and never answered; handleMessageFromDart is how a test or harness plays the Dart side.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** The message's bytes are those before its position, as the codecs leave them. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        Log.i("flutter", "to Dart on " + channel + ": " + (message == null ? 0 : message.position()) + " bytes");
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a message from Dart to the channel's handler; with no handler the reply is null. */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        } else if (reply != null) {
            reply.reply(null);
        }
    }
}
