package app.pointer;

import android.view.PointerIcon;

import io.flutter.embedding.engine.systemchannels.MouseCursorChannel;

/**
 * Routes cursor requests from the channel to the manager; unknown names become the arrow icon.
 */
class PointerIconChannelHandler implements MouseCursorChannel.MouseCursorMethodHandler {
    final PointerIconManager handler;

    PointerIconChannelHandler(PointerIconManager handler) {
        this.handler = handler;
    }

    @Override
    public void activateSystemCursor(String name) {
        PointerIcon icon = handler.getPointerIcon(name);
        handler.iconProvider.setPointerIcon(icon);
    }
}
