/*
 * Loads an image viewer's default drawable off the UI thread and hands it back. onPreExecute takes
 * viewer.imageInfo and sets fullSizeLoaded before the background load, so a later change to the
 * viewer's image info does not affect this run.
 */
package com.miui.mipub.ui.controls.ImageViewer;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

public class DrawableLoadTask extends AsyncTask<Void, Void, Drawable>
{
	private ImageInfo request;
	final ZoomImageView viewer;

	protected DrawableLoadTask(ZoomImageView viewer)
	{
		super();
		this.viewer = viewer;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		request = viewer.imageInfo;

		viewer.fullSizeLoaded = true;
	}

	@Override
	protected Drawable doInBackground(Void... params)
	{
		return loadDrawable(params);
	}

	@Override
	protected void onPostExecute(Drawable drawable)
	{
		deliverDrawable(drawable);
	}

	protected Drawable loadDrawable(Void... params)
	{
		return request != null ? request.getDefaultDrawable() : null;
	}

	protected void deliverDrawable(Drawable result)
	{
		super.onPostExecute(result);

		if (result != null)
		{
			viewer.setNoScaleUp(true);

			viewer.setImageIfNotSmaller(result);

			if (viewer.gestureListener != null)
				viewer.gestureListener.onImageLoaded(request.mPath, result);
		} else
		{
			// Without a drawable, the flag goes back to false so the viewer can try loading again.
			viewer.fullSizeLoaded = false;
		}
	}

}
