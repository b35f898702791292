// Stand-in for the Flutter engine's MouseCursorChannel: a message from Dart on "flutter/mousecursor" is the cursor
// kind as UTF-8 text and is passed to the method handler; a null handler unhooks the channel.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MouseCursorChannel {
    public static final String CHANNEL = "flutter/mousecursor";
    private final DartExecutor dartExecutor;

    public interface MouseCursorMethodHandler {
        void activateSystemCursor(String kind);
    }

    public MouseCursorChannel(DartExecutor dartExecutor) {
        this.dartExecutor = dartExecutor;
    }

    public void setMethodHandler(MouseCursorMethodHandler handler) {
        if (handler == null) {
            dartExecutor.setMessageHandler(CHANNEL, null);
            return;
        }
        // Reads the whole message as plain text, where the engine's channel decodes a standard
        // method call, activateSystemCursor, whose argument map holds the kind.
        dartExecutor.setMessageHandler(CHANNEL, (message, reply) -> {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            handler.activateSystemCursor(new String(bytes, StandardCharsets.UTF_8));
            if (reply != null) {
                reply.reply(null);
            }
        });
    }
}
