package com.miui.mipub.ui.controls.ImageViewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.miui.mipub.util.Logger;

/**
 * Decodes images sampled down to fit a pixel budget.
 */
public final class BitmapDecoder
{

	public static BitmapFactory.Options createDecodeOptions()
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		options.inScaled = false;
		return options;
	}

	public static int calculateSampleSize(final ImageSource streamLoader, int targetPixels)
	{
		BitmapFactory.Options opts = readBitmapBounds(streamLoader);

		// number of out pixels equals number of input pixels divided by
		// sample^2
		double sample = Math.sqrt((double) opts.outWidth * opts.outHeight / targetPixels);

		// find the nearest power of 2 that does not exceeds the sample size
		int power = 1;
		// targetPixels must be above zero. Example: 4000x3000 with a 1,000,000 target gives
		// sqrt(12) ≈ 3.46, so the result is 2. An image already under the budget stays at 1.
		while (power * 2 <= sample)
			power *= 2;
		return power;
	}

	public static final BitmapFactory.Options readBitmapBounds(final ImageSource streamLoader)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		try
		{
			opts.inJustDecodeBounds = true;
			// Bounds-only decode fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeStream(streamLoader.get(), null, opts);
		} catch (Exception e)
		{
			Logger.error("Gallery/ImageLoader", "getBitmapSize decodeStream fail: ", e);
		} finally
		{
			// The source is closed in every case, so a later decode calls get() again.
			streamLoader.close();
		}
		return opts;
	}

	public static Bitmap decodeFile(String pathName, int targetPixels)
	{
		return TextUtils.isEmpty(pathName) ? null : BitmapDecoder.decodeSampled(new ImageSource(pathName), targetPixels);
	}

	/**
	 * <B>Description:</B> this method will close the InputStream, so don't use streamLoader after decode it. <br>
	 */
	public static final Bitmap decodeSampled(final ImageSource streamLoader, int maxPixels)
	{
		return decodeWithRetry(streamLoader, maxPixels, createDecodeOptions());
	}

	/**
	 * <B>Description:</B> this method will close the InputStream, so don't use streamLoader after decode it. <br>
	 */
	public static final Bitmap decodeWithRetry(final ImageSource streamLoader, int maxPixels, BitmapFactory.Options opts)
	{
		Bitmap bitmap = null;
		// A sample size above 1 set by the caller is kept. Otherwise it is computed from the
		// bounds, which opens and closes the source once.
		if (opts.inSampleSize <= 1)
		{
			opts.inSampleSize = BitmapDecoder.calculateSampleSize(streamLoader, maxPixels);
		}
		// At most 3 attempts. Each OutOfMemoryError doubles the sample size, for example 2, then
		// 4, then 8. Any other exception stops at once. A failure returns null.
		for (int i = 0; i < 3; i++)
		{
			try
			{
				bitmap = BitmapFactory.decodeStream(streamLoader.get(), null, opts);
				break;

			} catch (OutOfMemoryError e)

			{
				System.gc();
				Logger.debug("Gallery/ImageLoader", "out of memory, try to GC");
				// after gc still run out of memory, we try to reduce the input pixels by increase sample size
				opts.inSampleSize *= 2;
				Logger.infoFormat("Gallery/ImageLoader", "try to increase sample size to %d", opts.inSampleSize);
			} catch (Exception e)
			{
				Logger.verbose("Gallery/ImageLoader", "getBitmap with streamLoader fail: %s" + e.toString());
				break;
			} finally
			{
				// Closed after every attempt, so each retry reads from a fresh get().
				streamLoader.close();
			}
		}
		return bitmap;
	}

}
