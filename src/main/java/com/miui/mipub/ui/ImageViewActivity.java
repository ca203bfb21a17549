/*
 * Full-screen viewer that pages through images in a gallery built from a serialized data adapter
 * passed in the launching intent. loadImageInto fills each gallery item through the shared media
 * loader, and a progress listener drives the spinner. The image loaded last becomes mImage, which
 * the info panel reads. The menu key, gallery interception and click listeners switch the title
 * and operation bars between shown and hidden. onStop cancels background tasks, and onDestroy
 * makes the tracked views give up their bitmaps and drawable callbacks.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.providers.mipub.MediaLoadProvider;
import com.miui.mipub.ui.controls.ImageViewer.ImageNavigatorView;
import com.miui.mipub.ui.controls.ImageViewer.ImageViewData;
import com.miui.mipub.ui.controls.ImageViewer.ImageViewDataAdapter;
import com.miui.mipub.ui.controls.ImageViewer.ReadyCheckable;
import com.miui.mipub.ui.controls.ImageViewer.ZoomImageView;
import com.miui.mipub.ui.loader.Image;
import com.miui.mipub.ui.loader.MediaLoader;
import com.miui.mipub.ui.loader.OnProgressListener;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class ImageViewActivity extends Activity implements ReadyCheckable {

	/**
	 * The two modes must stay 0 and 1, because toggleMode flips between them by subtracting the
	 * current mode from 1.
	 */
	private static final int MODE_INVISIBLE = 0;

	private static final int MODE_AVAILABLE = 1;

	private final DisplayMetrics mMetrics = new DisplayMetrics();

	private ImageNavigatorView imageGallery;

	/**
	 * Starts at MODE_INVISIBLE as the field default, and setMode is the only method that changes
	 * it.
	 */
	private int mMode;

	/**
	 * While true, toggleMode does nothing, so the bars stay in their current mode.
	 */
	private boolean modeLocked = false;

	private View operationBar;

	private View titleBar;

	private OnProgressListener imageLoadListener;

	ProgressBar mProgressBar;

	ImageGalleryAdapter imageAdapter;

	View imageInfoView;

	/**
	 * Set on each loadImageInto call, even to null; showCurrentImageInfo reports on this image.
	 */
	Image mImage;

	CopyImageToSdcardTask copyTask;

	ShareImageTask shareTask;

	ImageInfoTask infoTask;

	private View.OnClickListener mClickListener = new ImageViewClickListener(this);

	/**
	 * Holds WeakReference entries to views. onDestroy recycles each one still alive and then
	 * empties the set.
	 */
	HashSet viewReferences = new HashSet();

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Releases a view tree depth first. Backgrounds drop their callback to the view, bitmaps in a
	 * ZoomImageView's layered drawable are recycled, and each group is emptied after its children
	 * are handled. A layer that is not a BitmapDrawable throws ClassCastException, which is logged
	 * so the remaining layers are still processed; bitmaps already recycled are skipped.
	 */
	private void recycleViews(View v) {
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ZoomImageView) {
			Drawable dw = ((ZoomImageView) v).getDrawable();
			if (dw instanceof LayerDrawable) {
				LayerDrawable ld = (LayerDrawable) dw;
				if (ld != null) {
					for (int layer = 0, layerCount = ld.getNumberOfLayers(); layer < layerCount; layer++) {
						try {
							BitmapDrawable bd = (BitmapDrawable) ld
									.getDrawable(layer);
							Bitmap bitmap = bd == null ? null : bd.getBitmap();
							if (bitmap != null && !bitmap.isRecycled()) {
								bitmap.recycle();
							}
						} catch (ClassCastException cce) {
							Logger.error("ImageViewActivity", cce);
						}
					}
					// Detaching the callback stops the layered drawable from referring back to the
					// view once its bitmaps are gone.
					ld.setCallback(null);
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View child = ((ViewGroup) v).getChildAt(i);
				recycleViews(child);
			}
			((ViewGroup) v).removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Views whose references have already been cleared are skipped.
		Iterator iter = viewReferences.iterator();
		while (iter.hasNext()) {
			WeakReference ref = (WeakReference) iter.next();
			if (ref.get() != null) {
				recycleViews((View) ref.get());
			}
		}
		viewReferences.clear();
		// Only a hint that asks the runtime to reclaim the recycled bitmaps sooner.
		Runtime.getRuntime().gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		Display display = getWindowManager().getDefaultDisplay();
		// Screen metrics are captured before the window goes full-screen without the status bar.
		display.getMetrics(mMetrics);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.view_download_image);

		// The launching intent must carry the adapter as a Serializable extra under this key; a
		// missing extra gives null, which is passed on unchanged.
		ImageViewDataAdapter adapter = (ImageViewDataAdapter) getIntent()
				.getSerializableExtra("ext_data_adapter");

		imageAdapter = new ImageGalleryAdapter(this, this, adapter);

		// initGallery needs imageAdapter already built, because it attaches it and asks it for the
		// start position.
		initGallery();

		// Runs only after the gallery holds the adapter and its starting selection.
		imageAdapter.flushPendingLoad();

		titleBar = findViewById(R.id.title_bar);
		operationBar = findViewById(R.id.operation_bar);
		imageInfoView = findViewById(R.id.image_info);

		mProgressBar = (ProgressBar) findViewById(R.id.hms_load_image_progressbar);
		bindClickListeners();
		imageLoadListener = new ImageLoadListener(this);
	}

	private void bindClickListeners() {
		findViewById(R.id.image_info_iv).setOnClickListener(mClickListener);
		findViewById(R.id.save_btn).setOnClickListener(mClickListener);
		findViewById(R.id.share_iv).setOnClickListener(mClickListener);
		findViewById(R.id.back_btn).setOnClickListener(mClickListener);
	}

	/**
	 * Opens the gallery at the adapter's start position and registers this activity as the
	 * ReadyCheckable interceptor that is consulted through isReady.
	 */
	private void initGallery() {
		imageGallery = (ImageNavigatorView) findViewById(R.id.full_image_gallery);
		imageGallery.setVisibility(View.VISIBLE);
		imageGallery.setAdapter(imageAdapter);
		imageGallery.setSelection(imageAdapter.getStartPosition());
		imageGallery.setInterceptor(this);
		imageGallery.setOnItemClickListener(new ImageViewItemClickListener(this));
		imageGallery
				.setOnItemSelectedListener(new ImageViewItemSelectedListener(
						this));
	}

	/**
	 * Fills the four info labels from a file; a null file leaves them unchanged. For a missing
	 * file, File reports lastModified and length as 0, so the date shows the epoch in local time
	 * and the size shows zero.
	 */
	final void showFileInfo(File file) {
		if (file != null) {
			TextView tv = (TextView) findViewById(R.id.image_title);
			tv.setText((String) getResources().getText(R.string.file_title)
					+ file.getName());
			tv = (TextView) findViewById(R.id.image_create_time);
			Date createTime = new Date(file.lastModified());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			tv.setText((String) getResources().getText(
					R.string.file_create_time)
					+ sdf.format(createTime));
			tv = (TextView) findViewById(R.id.image_width_height);
			// Dimensions are read through the file's URI and shown as width x height; for example,
			// 1920 and 1080 give 1920x1080.
			ImageSizeReader sizeReader = new ImageSizeReader(
					getApplicationContext(), Uri.fromFile(file));
			tv.setText((String) getResources().getText(
					R.string.file_width_height)
					+ String.format("%dx%d", sizeReader.getWidth(),
							sizeReader.getHeight()));
			tv = (TextView) findViewById(R.id.image_size);
			// formatFileSize turns the byte count into a short string with a unit suffix chosen
			// for its size.
			tv.setText(getString(R.string.file_size)
					+ Formatter.formatFileSize(this, file.length()));
		}
	}

	/**
	 * Only a non-null, valid mImage is shown, and its file path is built from its URI by the
	 * provider.
	 */
	final void showCurrentImageInfo() {
		if (mImage != null && mImage.isValid()) {
			Uri uri = mImage.getUri();
			String filePath = MediaLoadProvider.buildMediaPath(uri);
			File file = new File(filePath);
			showFileInfo(file);
		}
	}

	/**
	 * The image's own file. A cloud picture may be shown from the memory cache of a load of the
	 * same url under another mime type, whose file lies elsewhere; its own file is then fetched
	 * here, off the main thread.
	 */
	final File imageFile(Image image) {
		// Non-cloud images are read straight from their path.
		if (!image.isCloud()) {
			return new File(image.getPathOrUrl());
		}
		File file = new File(MediaLoadProvider.buildMediaPath(image.getUri()));
		// The cursor from the query is closed unread, and the file is returned whether or not it
		// exists afterwards.
		if (!file.exists()) {
			CommonTools.closeQuietly(getContentResolver().query(image.getUri(), null, null, null, null));
		}
		return file;
	}

	/**
	 * Each item fills the gallery. If the data has an image, the spinner is shown and the load
	 * listener is attached before the load starts.
	 */
	final void loadImageInto(ZoomImageView imageView, ImageViewData data) {
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		mImage = data.getImage();
		if (mImage != null) {
			mProgressBar.setVisibility(View.VISIBLE);
			mImage.addProgressListener(imageLoadListener);
			MediaLoader.getInstance(this).load(imageView, mImage, null);
		}
	}

	public void toggleMode() {
		if (!modeLocked) {
			// switches between MODE_INVISIBLE and MODE_AVAILABLE
			setMode(1 - mMode);
		}
	}

	/**
	 * Only the two mode constants are accepted. mMode changes after the bars do, so an invalid
	 * value throws and leaves it untouched.
	 */
	private void setMode(int mode) {
		switch (mode) {
		case MODE_INVISIBLE:
			titleBar.setVisibility(View.GONE);
			operationBar.setVisibility(View.GONE);
			break;
		case MODE_AVAILABLE:
			titleBar.setVisibility(View.VISIBLE);
			operationBar.setVisibility(View.VISIBLE);
			break;
		default:
			throw new IllegalArgumentException("the mode " + mode
					+ " is invalid.");
		}
		mMode = mode;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the bars and is consumed; other keys get the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			toggleMode();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * While the bars are shown, the check hides them and reports true, and it still reports true
	 * when modeLocked keeps them visible. With the bars hidden, it reports false and changes
	 * nothing.
	 */
	@Override
	public boolean isReady() {
		if (mMode == MODE_AVAILABLE) {
			toggleMode();
			return true;
		}
		return false;
	}

	/**
	 * Each copy, info or share task that was started is cancelled with interruption; tasks never
	 * started are still null.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (copyTask != null) {
			copyTask.cancel(true);
		}
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		if (shareTask != null) {
			shareTask.cancel(true);
		}
	}
}
