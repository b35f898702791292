/*
 * Takes system cursor requests from the mouse cursor channel, gets the matching pointer icon from
 * the owning manager, and applies it through that manager's icon provider.
 */
package app.pointer;

import android.view.PointerIcon;

import io.flutter.embedding.engine.systemchannels.MouseCursorChannel;

class PointerIconChannelHandler implements MouseCursorChannel.MouseCursorMethodHandler {
    final PointerIconManager manager;

    PointerIconChannelHandler(PointerIconManager manager) {
        this.manager = manager;
    }

    @Override
    public void activateSystemCursor(String name) {
        PointerIcon icon = manager.getPointerIcon(name);
        manager.iconProvider.setPointerIcon(icon);
    }
}
