/*
 * Runs a one-second vertical fling on the navigator's current view, reposting itself every 15 ms
 * while navigator.flinging stays true. The offset follows v·t − ½·v·t², so deceleration equals the
 * starting velocity. For example, v = 1000 at t = 0.5 s gives 500 − 125 = 375. Once a frame can no
 * longer scroll, the view is pulled back by any top or bottom overflow.
 */
package com.miui.mipub.ui.controls.ImageViewer;

class FlingAnimator implements Runnable
{
	final ImageNavigatorView navigator;
	final long startTime;
	final float velocity;

	FlingAnimator(ImageNavigatorView navigator, long startTime, float velocity)
	{
		this.navigator = navigator;
		this.startTime = startTime;
		this.velocity = velocity;
	}

	@Override
	public void run()
	{
		long duration = Math.min(1000L, System.currentTimeMillis() - startTime);
		double durationSecs = duration / 1000d;

		double decel = -1d * velocity * 1000d / 1000d;
		double offset = 1d * velocity * durationSecs + .5d * decel * Math.pow(durationSecs, 2);
		// flingOffset holds the offset already applied, so later frames scroll only by the
		// difference.
		double trackOffset = navigator.flingOffset == 0 ? offset : (offset - navigator.flingOffset);
		if (navigator.flinging)
		{
			if (navigator.currentView.canScrollByOffset((float) trackOffset))
			{
				navigator.currentView.scrollBy(0, (float) trackOffset);
				navigator.flingOffset = offset;
			} else
			{
				float overscrollOffset = 0;

				if (velocity < 0)
				{
					if (navigator.currentView.hasBottomOverflow())
						overscrollOffset = navigator.currentView.getBottomOverflow();
				} else if (velocity > 0)
				{
					if (navigator.currentView.hasTopOverflow())
						overscrollOffset = navigator.currentView.getTopEdge();
				}

				navigator.currentView.scrollBy(0f, -overscrollOffset);
			}

			if (duration < 1000L)
				navigator.currentView.postDelayed(this, 15);
		}
	}
}
