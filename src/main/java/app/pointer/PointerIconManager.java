/*
 * Connects the mouse cursor channel to pointer icons. The constructor installs a handler on the
 * channel, and that handler passes each cursor name back here. The name is mapped to an icon type,
 * the provider creates the icon, and the handler sets it. unregister clears the channel's handler.
 */
package app.pointer;

import android.annotation.TargetApi;
import android.view.PointerIcon;

import io.flutter.embedding.engine.systemchannels.MouseCursorChannel;

import java.util.HashMap;

/**
 * Manages pointer icons.
 */
@TargetApi(24)
public class PointerIconManager {
    /**
     * Static, so every instance shares one map; it is built on the first lookup.
     */
    private static HashMap<String, Integer> iconTypes;
    private final MouseCursorChannel channel;
    final PointerIconProvider iconProvider;

    /**
     * Pointer Icon provider class.
     */
    public interface PointerIconProvider {
        PointerIcon createIconForType(int type);

        void setPointerIcon(PointerIcon icon);
    }

    /**
     * @param iconProvider pointer icon provider.
     * @param channel Cursor channel.
     */
    public PointerIconManager(
            PointerIconProvider iconProvider,
            MouseCursorChannel channel) {
        this.iconProvider = iconProvider;
        this.channel = channel;
        channel.setMethodHandler(new PointerIconChannelHandler(this));
    }

    final PointerIcon getPointerIcon(String name) {
        if (iconTypes == null) {
            iconTypes = new PointerIconTypeMap();
        }
        // Any name that is not in the map falls back to the arrow icon.
        int type = iconTypes.getOrDefault(name, PointerIcon.TYPE_ARROW);
        return iconProvider.createIconForType(type);
    }

    public void unregister() {
        channel.setMethodHandler(null);
    }
}
