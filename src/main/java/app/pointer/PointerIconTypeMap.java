/*
 * Lookup table from cursor kind names to android.view.PointerIcon type constants, filled once in
 * the constructor. Several names share one type; for example, every horizontal resize name maps to
 * TYPE_HORIZONTAL_DOUBLE_ARROW. The class is a plain HashMap, so entries can still be changed
 * after construction and lookups are not synchronised.
 */
package app.pointer;

import android.view.PointerIcon;

import java.util.HashMap;

/**
 * System cursor kind names sent over the mouse cursor channel, mapped to PointerIcon types.
 * Names not listed here are looked up with getOrDefault and become the arrow.
 */
class PointerIconTypeMap extends HashMap<String, Integer> {
    PointerIconTypeMap() {
        // none maps to TYPE_NULL, the icon with no bitmap, which is unlike an unknown name that
        // falls back to the arrow.
        put("none", PointerIcon.TYPE_NULL);
        put("basic", PointerIcon.TYPE_ARROW);
        put("click", PointerIcon.TYPE_HAND);
        put("text", PointerIcon.TYPE_TEXT);
        put("verticalText", PointerIcon.TYPE_VERTICAL_TEXT);
        put("grab", PointerIcon.TYPE_GRAB);
        put("grabbing", PointerIcon.TYPE_GRABBING);
        // forbidden and noDrop are aliases for the same icon.
        put("forbidden", PointerIcon.TYPE_NO_DROP);
        put("noDrop", PointerIcon.TYPE_NO_DROP);
        put("help", PointerIcon.TYPE_HELP);
        put("wait", PointerIcon.TYPE_WAIT);
        // progress shares the wait icon.
        put("progress", PointerIcon.TYPE_WAIT);
        // move shares the four-way allScroll icon.
        put("move", PointerIcon.TYPE_ALL_SCROLL);
        put("allScroll", PointerIcon.TYPE_ALL_SCROLL);
        put("precise", PointerIcon.TYPE_CROSSHAIR);
        put("cell", PointerIcon.TYPE_CELL);
        put("contextMenu", PointerIcon.TYPE_CONTEXT_MENU);
        put("copy", PointerIcon.TYPE_COPY);
        put("alias", PointerIcon.TYPE_ALIAS);
        put("zoomIn", PointerIcon.TYPE_ZOOM_IN);
        put("zoomOut", PointerIcon.TYPE_ZOOM_OUT);
        put("horizontalDoubleArrow", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
        // One-sided resize names get the two-headed arrow of their axis, because only double-arrow
        // resize types are used here.
        put("resizeLeft", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
        put("resizeRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
        put("resizeLeftRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
        put("resizeColumn", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
        put("verticalDoubleArrow", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
        put("resizeUp", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
        put("resizeDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
        put("resizeUpDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
        put("resizeRow", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
        // Diagonal names are grouped by axis: up-left and down-right lie on the top-left diagonal,
        // and up-right and down-left lie on the top-right one.
        put("resizeUpLeft", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
        put("resizeDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
        put("resizeUpLeftDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
        put("resizeUpRight", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
        put("resizeDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
        put("resizeUpRightDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
    }
}
