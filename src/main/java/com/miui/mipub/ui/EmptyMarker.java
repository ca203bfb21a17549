package com.miui.mipub.ui;

/**
 * Declares no fields or methods, so instances hold no state.
 */
class EmptyMarker {
}
