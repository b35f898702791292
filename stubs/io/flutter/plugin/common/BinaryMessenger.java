// Stand-in for the Flutter engine's BinaryMessenger: no Flutter engine here; only the members the project's code
// and the other stand-ins use.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Lacks the engine interface's task-queue members, such as makeBackgroundTaskQueue.
 */
public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler removes the channel's handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
