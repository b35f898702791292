/*
 * Serialises a fixed set of Java value types into a tagged byte format and reads them back.
 * writeValue appends to a ByteWriter and recurses into List elements and Map entries. readValue
 * consumes exactly one value from the buffer's current position and recurses the same way, so one
 * buffer can hold several values that are read in sequence. Both sides share the 4-byte size
 * helpers, and readSize checks each count against the bytes left. Writer and reader must agree on
 * byte order, because numbers are written in the platform's native order.
 */
package app.codec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Type-tagged binary values. Each value is one type byte followed by its content:
 * null, false, true: nothing; int: 4 bytes; long, double: 8 bytes; String (UTF-8) and byte[]: a
 * 4-byte length then the bytes; List: a 4-byte count then the values; Map: a 4-byte count then
 * key, value pairs. Multi-byte numbers are written in native order, which readers set on their buffer.
 */
public class ValueCodec {
    /**
     * Shared instance; the codec has no instance fields, so one object can serve all callers.
     */
    public static final ValueCodec INSTANCE = new ValueCodec();

    /**
     * Type tags, one byte at the start of every value; changing a number here breaks the reading
     * of bytes written with the old number.
     */
    private static final byte NULL = 0;
    private static final byte FALSE = 1;
    private static final byte TRUE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 5;
    private static final byte STRING = 6;
    private static final byte BYTES = 7;
    private static final byte LIST = 8;
    private static final byte MAP = 9;

    /**
     * Byte stream whose backing array can be read without a copy; only its first size() bytes are written.
     */
    public static class ByteWriter extends ByteArrayOutputStream {
        /**
         * Returns the live internal array, which can be longer than size(); a later write may grow
         * the stream into a new, larger array and leave this reference stale.
         */
        public byte[] buffer() {
            return buf;
        }
    }

    public void writeValue(ByteWriter stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer) {
            stream.write(INT);
            // Each number goes through a small ByteBuffer set to native order; for example, the
            // int 1 becomes the bytes 01 00 00 00 on a little-endian device.
            writeNumber(stream, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt((Integer) value));
        } else if (value instanceof Long) {
            stream.write(LONG);
            writeNumber(stream, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong((Long) value));
        } else if (value instanceof Double) {
            stream.write(DOUBLE);
            writeNumber(stream, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble((Double) value));
        } else if (value instanceof String) {
            stream.write(STRING);
            // The length prefix counts UTF-8 bytes, not chars: "é" is written as a length of 2
            // followed by 2 bytes.
            writeBytes(stream, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(BYTES);
            writeBytes(stream, (byte[]) value);
        } else if (value instanceof List) {
            final List<?> list = (List<?>) value;
            stream.write(LIST);
            // The count is the number of elements, not bytes; each element then carries its own
            // tag.
            writeSize(stream, list.size());
            for (Object item : list) {
                writeValue(stream, item);
            }
        } else if (value instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) value;
            stream.write(MAP);
            writeSize(stream, map.size());
            // Entries go out in the map's iteration order, and readValue rebuilds them into a
            // LinkedHashMap that keeps that order.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // Any other type, such as Float, Short or a Set, is rejected rather than converted.
            throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
        }
    }

    public Object readValue(ByteBuffer buffer) {
        // The tag decides how many more bytes belong to this value, so the position must sit
        // exactly on a tag.
        final byte type = buffer.get();
        switch (type) {
            case NULL:
                return null;
            case FALSE:
                return Boolean.FALSE;
            case TRUE:
                return Boolean.TRUE;
            case INT:
                // ByteBuffer defaults to big-endian, so a buffer whose order was not set to native
                // misreads numbers written on a little-endian device.
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                return buffer.getDouble();
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(buffer);
            case LIST: {
                final int count = readSize(buffer);
                // count has already been checked against the remaining bytes, so this
                // preallocation is bounded by the buffer size.
                final List<Object> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                final int count = readSize(buffer);
                final Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    // The key is read before its value, matching the write order; a duplicate key
                    // keeps the last value read.
                    final Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                // By this point the position has already moved past the bad tag, so the buffer
                // cannot simply be read again from here.
                throw new IllegalArgumentException("Unknown value type " + type);
        }
    }

    private static void writeNumber(ByteWriter stream, ByteBuffer number) {
        // Copies only the bytes put so far, up to the position, from the ByteBuffer's backing
        // array.
        stream.write(number.array(), 0, number.position());
    }

    private static void writeSize(ByteWriter stream, int size) {
        writeNumber(stream, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(size));
    }

    private static void writeBytes(ByteWriter stream, byte[] bytes) {
        writeSize(stream, bytes.length);
        stream.write(bytes, 0, bytes.length);
    }

    // Every counted item takes at least one byte, so a size beyond what is left is corrupt.
    private static int readSize(ByteBuffer buffer) {
        final int size = buffer.getInt();
        // For example, a count of 5 with only 3 bytes left is rejected before anything is
        // allocated; negative counts are rejected too.
        if (size < 0 || size > buffer.remaining()) {
            throw new IllegalArgumentException("Value size " + size + " corrupted");
        }
        return size;
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        final byte[] bytes = new byte[readSize(buffer)];
        // get fills the whole array, and the size check guarantees that enough bytes remain.
        buffer.get(bytes);
        return bytes;
    }
}
