package app.codec;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Binary codec over ValueCodec. A method call is two values: the name, then the arguments. An
 * envelope is a flag byte (0 for success, 1 for error) followed by its values.
 */
public final class StandardMessageCodec implements MessageCodec {
    /**
     * The shared instance of this class, backed by the shared {@link ValueCodec}.
     */
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec(ValueCodec.INSTANCE);

    private final ValueCodec serializer;

    /**
     * Constructs a codec that writes and reads values with the provided
     * {@code ValueCodec}.
     */
    public StandardMessageCodec(ValueCodec serializer) {
        this.serializer = serializer;
    }

    /**
     * Encodes the specified method call.
     *
     * @param methodCall the {@link MethodCall} to encode
     * @return a newly allocated direct {@link ByteBuffer} containing the
     * binary encoding.
     */
    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        final ValueCodec.ByteWriter writer = new ValueCodec.ByteWriter();
        serializer.writeValue(writer, methodCall.method);
        serializer.writeValue(writer, methodCall.arguments);
        // Copies only the first size() bytes into an exactly sized direct buffer. After the put,
        // the buffer's position is at its end.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(writer.size());
        buffer.put(writer.buffer(), 0, writer.size());
        return buffer;
    }

    /**
     * Decodes a result envelope: returns the value on success, or throws an
     * {@link ErrorEnvelopeException} with the error code, message and details.
     */
    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        // Switches the caller's buffer to native order before any value is read.
        envelope.order(ByteOrder.nativeOrder());
        final byte flag = envelope.get();
        switch (flag) {
            case 0:
                // Success
                final Object returnValue = serializer.readValue(envelope);
                // A success value followed by leftover bytes falls through into the error case,
                // which reads the rest as code, message and details.
                if (!envelope.hasRemaining()) {
                    return returnValue;
                }
                // Trailing bytes following envelope: read it as an error envelope.
            case 1:
                // Error
                final Object code = serializer.readValue(envelope);
                final Object message = serializer.readValue(envelope);
                final Object details = serializer.readValue(envelope);
                // The code must be a String. The message may be null or a String. The details are
                // not checked. Any bytes left after the details reject the envelope.
                if (!(code instanceof String) || (message != null && !(message instanceof String))
                            || envelope.hasRemaining()) {
                    // Malformed or trailing bytes following envelope.
                    break;
                }
                throw new ErrorEnvelopeException((String) code, (String) message, details);
        }
        // Reached for an unknown flag byte or a malformed error envelope.
        throw new IllegalArgumentException("Envelope corrupted");
    }

    /**
     * Decodes a method call (method name and arguments) from the provided
     * byte buffer.
     *
     * @param methodCall a previously encoded {@link MethodCall} in a
     * {@link ByteBuffer}.
     */
    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        methodCall.order(ByteOrder.nativeOrder());
        final Object method = serializer.readValue(methodCall);
        final Object arguments = serializer.readValue(methodCall);
        // The name must be a String and the buffer must be fully consumed. The arguments are not
        // checked.
        if (method instanceof String && !methodCall.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    /**
     * Encodes the successful result of a method call.
     *
     * @param result the result of the method call.
     */
    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        final ValueCodec.ByteWriter writer = new ValueCodec.ByteWriter();
        // Flag 0 marks success; decodeEnvelope reads this byte first.
        writer.write(0);
        serializer.writeValue(writer, result);
        final ByteBuffer buffer = ByteBuffer.allocateDirect(writer.size());
        buffer.put(writer.buffer(), 0, writer.size());
        return buffer;
    }

    /**
     * Encodes the error result of a method call.
     * @param errorDetails the details; a {@link Throwable} is written as its stack trace.
     */
    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        final ValueCodec.ByteWriter writer = new ValueCodec.ByteWriter();
        // Flag 1 marks an error, followed by code, message and details in the order decodeEnvelope
        // reads them.
        writer.write(1);
        serializer.writeValue(writer, errorCode);
        serializer.writeValue(writer, errorMessage);
        if (errorDetails instanceof Throwable) {
            serializer.writeValue(writer, stackTraceToString((Throwable) errorDetails));
        } else {
            serializer.writeValue(writer, errorDetails);
        }
        final ByteBuffer buffer = ByteBuffer.allocateDirect(writer.size());
        buffer.put(writer.buffer(), 0, writer.size());
        return buffer;
    }

    /**
     * Same layout as encodeErrorEnvelope, with the stacktrace string written as a fourth value
     * after the details.
     */
    @Override
    public ByteBuffer encodeErrorEnvelopeWithStacktrace(String errorCode, String errorMessage, Object errorDetails, String stacktrace) {
        final ValueCodec.ByteWriter writer = new ValueCodec.ByteWriter();
        writer.write(1);
        serializer.writeValue(writer, errorCode);
        serializer.writeValue(writer, errorMessage);
        if (errorDetails instanceof Throwable) {
            serializer.writeValue(writer, stackTraceToString((Throwable) errorDetails));
        } else {
            serializer.writeValue(writer, errorDetails);
        }
        serializer.writeValue(writer, stacktrace);
        final ByteBuffer buffer = ByteBuffer.allocateDirect(writer.size());
        buffer.put(writer.buffer(), 0, writer.size());
        return buffer;
    }

    /**
     * Captures the full printStackTrace output, including causes, as one String so it can be
     * written as a value.
     */
    private static String stackTraceToString(Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }
}
