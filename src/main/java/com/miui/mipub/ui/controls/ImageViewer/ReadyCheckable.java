/*
 * Declares one query, isReady, which reports whether an implementer is ready.
 */
package com.miui.mipub.ui.controls.ImageViewer;

public interface ReadyCheckable
{

	boolean isReady();
}
