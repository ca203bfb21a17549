/*
 * Draws an image inside a chat-bubble background. onMeasure picks a box size from the image's
 * intrinsic size, the layout mode and the large flag, then works out a centred crop rectangle and
 * a destination rectangle. draw paints the background, then the cropped bitmap masked to it with
 * SRC_IN, then an overlay. Sizes are read once from app resources into static fields shared by all
 * instances, and every image setter resets sizeState so the next measure recomputes the box.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.miui.mipub.MipubApp;
import com.miui.mipub.R;
import com.miui.mipub.util.Logger;

public class ThumbnailView extends ImageView {
    private static String TAG = "ThumbnailView";
	private static int padding;
	private static int zoomSize;
	private boolean large;
	private int layoutMode;
	private static Paint paint;
	private Drawable background;
	private Drawable pressedOverlay;
	private Drawable normalOverlay;
	private Rect bounds;
	private Rect srcRect;
	private Rect dstRect;
	private static Xfermode srcInXfermode;
	private static Xfermode clearXfermode;
	private static int largeLongEdge;
	private static int smallLongEdge;
	private static int largeShortEdge;
	private static int largeLongEdgeDefault;
	private static int smallThumbLong;
	private static int smallNormalSize;
	private static int normalSize;
	private static int minAttachmentSize;
    /**
     * ROUNDED makes onMeasure reuse targetWidth and targetHeight; the other two states make it
     * recompute, and ROUNDED_BUT_NOT_UP_TO_STANDARD marks an image below minAttachmentSize.
     */
    private int sizeState;
    private int targetWidth;
    private int targetHeight;

	static {
        long t = System.currentTimeMillis();
        Resources resources = MipubApp.getAppContext().getResources();
        largeLongEdge = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_large_long_edge);
        smallLongEdge = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_small_long_edge);
        zoomSize = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_zoom_size);
        padding = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_padding);

        largeLongEdgeDefault = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_large_long_edge);
        largeShortEdge = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_large_short_edge);
        smallThumbLong = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_small_long_edge);
        smallNormalSize = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_small_short_edge);
        minAttachmentSize = resources.getDimensionPixelSize(R.dimen.bubble_attachement_image_min_size);
        normalSize = resources.getDimensionPixelSize(R.dimen.bubble_thumbnail_normal_size);
        paint = new Paint();
        srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        Logger.logPerformance(TAG, "Initialize cached drawables of ThumbnailView: %dms", System.currentTimeMillis() - t);
	}

    private static final int ROUNDED = 0;
    private static final int ROUNDED_BUT_NOT_UP_TO_STANDARD = 1;
    private static final int OUT_OF_RULE = 2;

    public ThumbnailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.bounds = new Rect();
        this.srcRect = new Rect();
        this.dstRect = new Rect();

        this.sizeState = OUT_OF_RULE;

        this.targetWidth = 0;
        this.targetHeight = 0;
        // A software layer gives this view its own offscreen bitmap, so the SRC_IN draw composes
        // against this view's background rather than what lies beneath it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

	private void setLarge(boolean large) {
		this.large = large;
	}

	/**
	 * Mode 0 is a plain thumbnail; modes 1 and 2 add zoom and padding space on one side. A null
	 * background makes measuring and drawing fall back to ImageView's own behaviour.
	 */
	public void setBubbleBackground(Drawable bkg, int mode) {
		super.setBackground(bkg);
		this.background = bkg;
		this.layoutMode = mode;
	}

	public void setOverlays(Drawable pressedOverlay, Drawable normalOverlay) {
		this.pressedOverlay = pressedOverlay;
		this.normalOverlay = normalOverlay;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		// The bubble path needs both a background and an image with a positive intrinsic size;
		// otherwise ImageView measures normally, or an image alone is measured at its intrinsic
		// size.
		if ((this.background != null) && (drawable != null)) {
			int thumbnailImageWidth = drawable.getIntrinsicWidth();
			int thumbnailImageHeight = drawable.getIntrinsicHeight();

			if ((thumbnailImageWidth <= 0) || (thumbnailImageHeight <= 0)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			int width, height;
            if(this.sizeState == ROUNDED)
            {
                 width = this.targetWidth;
                 height = this.targetHeight;
            } else {
                // The defaults fit landscape images in modes 1 and 2: width largeLongEdgeDefault,
                // or largeShortEdge when large, and height largeShortEdge.
                this.sizeState = OUT_OF_RULE;
                width = this.large ? largeShortEdge : largeLongEdgeDefault;
                height = largeShortEdge;
                // Mode 0 gives a square: smallNormalSize when either side is under
                // minAttachmentSize, else normalSize.
                if (this.layoutMode == 0) {
                    if(thumbnailImageWidth < minAttachmentSize || thumbnailImageHeight < minAttachmentSize){
                        width = smallNormalSize;
                        height = smallNormalSize;
                        this.sizeState = ROUNDED_BUT_NOT_UP_TO_STANDARD;
                    }
                    else{
                        width = normalSize;
                        height = normalSize;
                    }
                }
                else {
                    // Landscape images shrink only when their height is under the minimum;
                    // portrait images get width largeShortEdge and, unless large, the long edge as
                    // height, and they shrink when their width is under the minimum.
                    if(thumbnailImageWidth >= thumbnailImageHeight) {
                        if(thumbnailImageHeight < minAttachmentSize) {
                            width = this.large ? smallNormalSize : smallThumbLong;
                            height = smallNormalSize;
                            this.sizeState = ROUNDED_BUT_NOT_UP_TO_STANDARD;
                        }
                    }else {
                        width = largeShortEdge;
                        height = this.large? largeShortEdge : largeLongEdgeDefault;
                        if(thumbnailImageWidth < minAttachmentSize){
                            width = smallNormalSize;
                            height = this.large? smallNormalSize : smallThumbLong;
                            this.sizeState =ROUNDED_BUT_NOT_UP_TO_STANDARD;
                        }
                    }
                    
                }
            }

			if((this.layoutMode == 1) || (this.layoutMode == 2)) {
				// The crop is computed for a box zoomSize wider than the visible bubble.
				width += zoomSize;
			}
			// Crop the image centrally so that it fills the target size
			double ratio = Math.max(1.0D * width / thumbnailImageWidth, 1.0D * height / thumbnailImageHeight);
			// The larger scale makes the image cover the box, and the overflow is trimmed evenly
			// from both sides; e.g. a 200x100 box and a 400x400 image give ratio 0.5, so rows 100
			// to 300 at full width are used.
			if ((int) (ratio * thumbnailImageWidth) > width) {
				srcRect.set((int) (thumbnailImageWidth / 2.0D - width / (2.0D * ratio)),
						0,
						(int) (thumbnailImageWidth / 2.0D + width / (2.0D * ratio)), 
						thumbnailImageHeight);
			} else {
				srcRect.set(0, 
						(int) (thumbnailImageHeight / 2.0D - height / (2.0D * ratio)),
						thumbnailImageWidth,
						(int) (thumbnailImageHeight / 2.0D + height / (2.0D * ratio)));
			}
			if ((this.layoutMode == 1) || (this.layoutMode == 2)) {
				// E.g. width 100, zoomSize 10 and padding 6: width becomes 116 and bounds 106
				// wide, the visible bubble plus padding.
				width += padding;
				bounds.set(0, 0, width - zoomSize, height);
			} else {
				bounds.set(0, 0, width, height);
			}
			
			// With those numbers, mode 1 draws from 6 to 116, ending zoomSize past the right of
			// bounds, and mode 2 draws from -10 to 100, starting zoomSize left of it; in both the
			// image is 110 wide.
			if (this.layoutMode == 1) {
				dstRect.set(padding, 0, width, height);
			} else if (this.layoutMode == 2) {
				dstRect.set(-zoomSize, 0, width - padding - zoomSize, height);
			} else {
				dstRect.set(0, 0, width, height);
			}

			// The measure specs are ignored on this path; the view takes exactly the bounds size.
			setMeasuredDimension(bounds.width(), bounds.height());
		}else if(drawable != null) {
			setMeasuredDimension(Math.max(0, drawable.getIntrinsicWidth()), Math.max(0, drawable.getIntrinsicHeight()));
		}else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void draw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if ((this.background != null) && (drawable != null)) {
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			if ((w <= 0) || (h <= 0)) {
				super.draw(canvas);
				return;
			}
			// Placement comes from bounds, srcRect and dstRect as left by the last measure.
			this.background.setBounds(this.bounds);
			this.background.draw(canvas);

			if ((drawable instanceof BitmapDrawable)) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				Paint bitmapPaint = bitmapDrawable.getPaint();
				Xfermode originXfermode = bitmapPaint.getXfermode();
				// SRC_IN keeps the bitmap only where the background already put pixels; the
				// drawable's own paint is borrowed, and its previous xfermode is restored so later
				// draws of that drawable are unaffected.
				bitmapPaint.setXfermode(srcInXfermode);
				canvas.drawBitmap(bitmapDrawable.getBitmap(), this.srcRect, this.dstRect, bitmapPaint);
				bitmapPaint.setXfermode(originXfermode);
			} else {
				// Other drawables are drawn uncropped, at their own bounds.
				drawable.draw(canvas);
			}
			// The pressed overlay appears only in modes 1 and 2; otherwise the normal overlay, if
			// set, is drawn.
			if(isPressed() && this.pressedOverlay != null && (this.layoutMode == 1 || this.layoutMode == 2)) {
				pressedOverlay.setBounds(this.bounds);
				pressedOverlay.draw(canvas);
			}else if(this.normalOverlay != null){
				normalOverlay.setBounds(this.bounds);
				normalOverlay.draw(canvas);
			}
		} else if(drawable != null) {
			drawable.draw(canvas);
		} else {
			super.draw(canvas);
		}
	}

	public void setImageResource(int resId) {
		setImageResourceLarge(resId, false);
		this.sizeState = OUT_OF_RULE;
	}

	public void setImageDrawableLarge(Drawable paramDrawable, boolean large) {
		super.setImageDrawable(paramDrawable);
		setLarge(large);
		this.sizeState = OUT_OF_RULE;
	}
	
	@Override
	public void setImageDrawable(Drawable paramDrawable) {
		setImageDrawableLarge(paramDrawable, false);
		this.sizeState = OUT_OF_RULE;
	}


	public void setImageBitmapLarge(Bitmap bitmap, boolean large) {
		super.setImageBitmap(bitmap);
		setLarge(large);
		this.sizeState = OUT_OF_RULE;
	}

	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmapLarge(bitmap, false);
		this.sizeState = OUT_OF_RULE;
	}

	public void setImageResourceLarge(int resId, boolean large) {
		super.setImageResource(resId);
		setLarge(large);
		this.sizeState = OUT_OF_RULE;
        // Only the resource setters also zero targetWidth and targetHeight; the bitmap and
        // drawable setters leave them.
        this.targetWidth = 0;
        this.targetHeight = 0;
	}
}
