/*
 * Checks that PointerIconManager maps Dart cursor kinds to Android pointer icon types and goes
 * silent after unregister. Cursor kinds are fed as raw UTF-8 to the flutter/mousecursor handler. A
 * recording provider lists each type it was asked to create and each type shown.
 */
package app.pointer;

import static org.junit.Assert.assertEquals;

import android.view.PointerIcon;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.MouseCursorChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PointerIconManagerTest {
    private final List<Integer> created = new ArrayList<>();
    private final List<Integer> shown = new ArrayList<>();
    private final DartExecutor dart = new DartExecutor();
    private final PointerIconManager manager = new PointerIconManager(new PointerIconManager.PointerIconProvider() {
        @Override
        public PointerIcon createIconForType(int type) {
            created.add(type);
            return PointerIcon.getSystemIcon(org.robolectric.RuntimeEnvironment.getApplication(), type);
        }

        @Override
        public void setPointerIcon(PointerIcon icon) {
            shown.add(icon.getType());
        }
    }, new MouseCursorChannel(dart));

    private void fromDart(String kind) {
        // The null reply callback means these calls do not check any answer.
        dart.handleMessageFromDart("flutter/mousecursor", ByteBuffer.wrap(kind.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void mapsCursorKindsAndStopsAfterUnregister() {
        fromDart("click");
        fromDart("none");
        fromDart("resizeUpDown");
        // An unknown kind falls back to the arrow. Each kind creates one icon and shows it, so
        // both lists match.
        fromDart("noSuchCursor");
        List<Integer> expected = Arrays.asList(PointerIcon.TYPE_HAND, PointerIcon.TYPE_NULL,
                PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW, PointerIcon.TYPE_ARROW);
        assertEquals(expected, created);
        assertEquals(expected, shown);

        manager.unregister();
        List<ByteBuffer> replies = new ArrayList<>();
        // After unregister no icon is created, and the message is answered once with null.
        dart.handleMessageFromDart("flutter/mousecursor", ByteBuffer.wrap("text".getBytes(StandardCharsets.UTF_8)), replies::add);
        assertEquals(expected, created);
        assertEquals(Arrays.asList((ByteBuffer) null), replies);
    }
}
