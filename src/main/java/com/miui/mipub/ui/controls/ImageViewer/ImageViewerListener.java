/*
 * Declares an interface that has no members for implementers to provide.
 */
package com.miui.mipub.ui.controls.ImageViewer;

public interface ImageViewerListener
{
}
