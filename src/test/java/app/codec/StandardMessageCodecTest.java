/*
 * Tests the project's StandardMessageCodec under Robolectric. It checks round trips of method
 * calls and of success and error envelopes with nested values, and the exact value sequence of an
 * error envelope with a stack trace. It also checks that corrupt, truncated or trailing input is
 * refused. flipped prepares encoder output for decoding, and resized copies it with bytes cut or
 * added. assertRefused requires a decode failure that is not a well-formed error envelope.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StandardMessageCodecTest {
    private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

    /**
     * Built fresh on each call so every comparison uses an untouched copy. It covers null,
     * booleans, non-ASCII text, an int, a long beyond the int range (1L << 40 is 1099511627776), a
     * negative double and a mixed list holding an empty list. Because of that, equals also checks
     * that 42 comes back as an Integer and the long as a Long.
     */
    private static Map<String, Object> nested() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("n", null);
        inner.put("flags", Arrays.asList(true, false));
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("a", "wörd ✓");
        args.put("score", 42);
        args.put("big", 1L << 40);
        args.put("ratio", -2.5);
        args.put("list", Arrays.asList(1, "two", inner, Arrays.asList()));
        return args;
    }

    /** The codecs leave the position at the end; a reader gets the written bytes from the start. */
    private static ByteBuffer flipped(ByteBuffer buffer) {
        buffer.flip();
        return buffer;
    }

    /** The written bytes, with a length changed by delta (cut off, or zeros appended). */
    private static ByteBuffer resized(ByteBuffer buffer, int delta) {
        // The position counts the written bytes. With delta -1 the last byte is dropped; with +1
        // one zero byte is appended.
        byte[] bytes = new byte[buffer.position()];
        flipped(buffer).get(bytes);
        return ByteBuffer.wrap(Arrays.copyOf(bytes, bytes.length + delta));
    }

    private static void assertRefused(ThrowingRunnable decode) {
        RuntimeException e = assertThrows(RuntimeException.class, decode);
        // A corrupt input must fail as a decode error and never pass as an error reply.
        assertFalse(e instanceof ErrorEnvelopeException);
    }

    @Test
    public void methodCallAndEnvelopesRoundTrip() {
        Map<String, Object> args = nested();
        // Only this copy gets the array, because Map.equals compares arrays by reference. It is
        // removed and checked with assertArrayEquals before the rest is compared.
        args.put("bytes", new byte[] {1, -2, 3});
        MethodCall call = codec.decodeMethodCall(flipped(codec.encodeMethodCall(new MethodCall("miniGame/play", args))));
        assertEquals("miniGame/play", call.method);
        assertArrayEquals(new byte[] {1, -2, 3}, (byte[]) ((Map<?, ?>) call.arguments).remove("bytes"));
        assertEquals(nested(), call.arguments);
        assertEquals("wörd ✓", call.argument("a"));
        // A missing key reads as null, and hasArgument reports it absent.
        assertNull(call.argument("adUnit"));
        assertFalse(call.hasArgument("adUnit"));

        assertEquals(nested(), codec.decodeEnvelope(flipped(codec.encodeSuccessEnvelope(nested()))));
        assertNull(codec.decodeEnvelope(flipped(codec.encodeSuccessEnvelope(null))));

        ErrorEnvelopeException e = assertThrows(ErrorEnvelopeException.class,
                () -> codec.decodeEnvelope(flipped(codec.encodeErrorEnvelope("E1", "failed", nested()))));
        assertEquals("E1", e.code);
        assertEquals("failed", e.getMessage());
        assertEquals(nested(), e.details);

        // A Throwable given as details arrives as a String that begins with its toString.
        e = assertThrows(ErrorEnvelopeException.class, () -> codec.decodeEnvelope(
                flipped(codec.encodeErrorEnvelope("E2", null, new IllegalStateException("boom")))));
        assertNull(e.getMessage());
        assertTrue(((String) e.details).startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void errorWithDetailsWritesStacktraceAfterDetails() {
        // The codec writes in native byte order, so the buffer is read the same way. After the
        // flag byte come four values in order: code, message, details, then the stack trace, with
        // nothing left over.
        ByteBuffer buffer = flipped(codec.encodeErrorEnvelopeWithStacktrace("E3", "msg", Arrays.asList(7L), "at x.y()"))
                .order(ByteOrder.nativeOrder());
        assertEquals(1, buffer.get());
        ValueCodec values = ValueCodec.INSTANCE;
        List<Object> read = Arrays.asList(values.readValue(buffer), values.readValue(buffer),
                values.readValue(buffer), values.readValue(buffer));
        assertEquals(Arrays.asList("E3", "msg", Arrays.asList(7L), "at x.y()"), read);
        assertFalse(buffer.hasRemaining());
    }

    @Test
    public void corruptOrTrailingBytesAreRefused() {
        // Unknown flag, unknown value type, truncated value, non-String code.
        assertRefused(() -> codec.decodeEnvelope(ByteBuffer.wrap(new byte[] {2, 0})));
        assertRefused(() -> codec.decodeEnvelope(ByteBuffer.wrap(new byte[] {0, 99})));
        assertRefused(() -> codec.decodeEnvelope(resized(codec.encodeErrorEnvelope("E1", "failed", "details"), -1)));
        assertRefused(() -> codec.decodeEnvelope(flipped(codec.encodeErrorEnvelope(null, "m", null))));

        // Trailing bytes after a success value, an error envelope and a method call.
        assertRefused(() -> codec.decodeEnvelope(resized(codec.encodeSuccessEnvelope("ok"), 1)));
        assertRefused(() -> codec.decodeEnvelope(resized(codec.encodeErrorEnvelope("E1", "m", null), 1)));
        assertRefused(() -> codec.decodeMethodCall(resized(codec.encodeMethodCall(new MethodCall("m", null)), 1)));
        // A null method name with null arguments.
        assertRefused(() -> codec.decodeMethodCall(ByteBuffer.wrap(new byte[] {0, 0})));
    }
}
