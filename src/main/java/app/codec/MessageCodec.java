/*
 * Contract for turning method calls and their replies into ByteBuffers and back; a reply is a
 * success envelope or an error envelope, which may also carry a stacktrace.
 */
package app.codec;

import java.nio.ByteBuffer;

/**
 * Encodes and decodes method calls and their result envelopes as binary messages.
 */
public interface MessageCodec {
    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer methodCall);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    ByteBuffer encodeErrorEnvelopeWithStacktrace(String errorCode, String errorMessage, Object errorDetails, String stacktrace);

    Object decodeEnvelope(ByteBuffer envelope);
}
