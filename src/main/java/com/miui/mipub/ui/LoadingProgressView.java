/*
 * Overlay panel that shows one of three states: a spinner while loading, an empty message with an
 * icon, or an error message with an optional action button. In the show methods, hide true gives a
 * compact wrap-content panel with its own background and false gives a full-height plain panel;
 * for results it also chooses between fading out with a toast or dialog and an in-place message.
 * Visibility changes go through fadeIn and fadeOut so they animate, except in setLoadingState. A
 * dialog supplied from outside is shown for network access errors and follows the window's
 * visibility.
 */
package com.miui.mipub.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.mipub.R;
import com.miui.mipub.request.BaseResult;
import com.miui.mipub.request.BaseResult.State;
import com.miui.mipub.ui.loader.DataLoader;

public class LoadingProgressView extends LinearLayout {

	private ProgressBar mProgressBar;
	private TextView mTextView;
	private CharSequence mText;
	/**
	 * A non-zero id here takes precedence over mText in showEmpty.
	 */
	private int textResId;
	private Button actionButton;
	/**
	 * A positive id replaces any message passed to showResultWithMessage.
	 */
	private int messageResId;
	/**
	 * Stored by setLoadingState; without it, the try-again button is hidden for generic errors.
	 */
	DataLoader dataLoader;
	/**
	 * Not assigned in this class; this view only shows or dismisses it.
	 */
	Dialog dialog;
	private DialogInterface.OnClickListener positiveListener = new LoadingRetryClickListener(
			this);
	private DialogInterface.OnClickListener negativeListener = new LoadingDismissClickListener(
			this);

	/**
	 * Delegates so that both constructors inflate the same layout.
	 */
	public LoadingProgressView(Context context) {
		this(context, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// always true to consume the event and avoid touch-through
		return true;
	}

	public LoadingProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout is attached to this view itself, so the progress bar, text and button are
		// found as its children.
		LayoutInflater.from(context).inflate(R.layout.loading_progress, this,
				true);

		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mTextView = (TextView) findViewById(R.id.text);
		actionButton = (Button) findViewById(R.id.button);
	}

	@SuppressWarnings("deprecation")
	private void setLoadingBackground(boolean hide) {
		if (hide) {
			getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			setBackgroundResource(R.drawable.loading_view_bg);
		} else {
			getLayoutParams().height = LayoutParams.MATCH_PARENT;
			setBackground(null);
		}
	}

	/**
	 * Only the spinner is left visible, and the panel fades in if it was gone.
	 */
	public void showLoading(boolean hide) {
		setLoadingBackground(hide);

		mProgressBar.setVisibility(View.VISIBLE);
		mTextView.setVisibility(View.GONE);
		actionButton.setVisibility(View.GONE);

		fadeIn(this);
	}

	@SuppressWarnings("deprecation")
	public void showEmpty(boolean hide) {
		setLoadingBackground(hide);

		if (hide) {
			fadeOut(this);
		} else {
			fadeIn(this);

			mProgressBar.setVisibility(View.GONE);
			if (textResId != 0) {
				mTextView.setVisibility(View.VISIBLE);
				mTextView.setText(textResId);
			} else if (!TextUtils.isEmpty(mText)) {
				mTextView.setVisibility(View.VISIBLE);
				mTextView.setText(mText);
			}

			mTextView.setCompoundDrawablesWithIntrinsicBounds(null, getContext()
					.getResources().getDrawable(R.drawable.list_empty), null,
					null);
			actionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets visibility directly, without animation. Loading shows only the spinner, an idle empty
	 * state hides the panel, and an idle non-empty state hides the spinner and button but leaves
	 * the text as it was.
	 */
	public void setLoadingState(boolean isEmpty, boolean loading,
			DataLoader dataLoader) {
		this.dataLoader = dataLoader;
		setLoadingBackground(isEmpty);

		if (loading) {
			setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
		} else {
			if (isEmpty) {
				setVisibility(View.GONE);
			} else {
				setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Animates only from GONE, so views that are INVISIBLE or already visible are left as they
	 * are.
	 */
	private void fadeIn(View v) {
		if (v != null && v.getVisibility() == View.GONE) {
			v.startAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.appear));
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only a VISIBLE view is hidden; the animation plays only if the view is actually on screen,
	 * otherwise it just becomes GONE.
	 */
	private void fadeOut(View v) {
		if (v != null && v.getVisibility() == View.VISIBLE) {
			if (v.isShown()) {
				v.startAnimation(AnimationUtils.loadAnimation(getContext(),
						R.anim.disappear));
			}
			v.setVisibility(View.GONE);
		}
	}

	public void setTextResId(int resId) {
		textResId = resId;
	}

	public void showResult(boolean hide, BaseResult.State errorReason) {
		showResultWithMessage(hide, errorReason, null);
	}

	/**
	 * The message comes from a positive messageResId first, then the passed message, then the
	 * state's default description. For example, NETWORK_ERROR with hide false shows the network
	 * icon and a check-network button; with hide true the panel fades and a toast shows the
	 * message, while NETWORK_ACCESS_ERROR shows the dialog instead.
	 */
	public void showResultWithMessage(boolean hide, BaseResult.State errorReason,
			String message) {
		if (messageResId > 0) {
			message = getContext().getResources().getString(messageResId);
		} else if (TextUtils.isEmpty(message)) {
			message = getContext().getResources().getString(
					errorReason.getDefaultDescription());
		}
		setLoadingBackground(hide);
		if (hide) {
			fadeOut(this);
			if (errorReason == BaseResult.State.NETWORK_ACCESS_ERROR) {
				showDialogIfNeeded();
			} else {
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			}
		} else {
			fadeIn(this);
			mProgressBar.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);

			mTextView.setText(message);
			// Visible by default; only the access-error branch and a missing loader hide it again.
			actionButton.setVisibility(View.VISIBLE);

			if (errorReason == BaseResult.State.NETWORK_ERROR) {
				mTextView.setCompoundDrawablesWithIntrinsicBounds(null,
						getContext().getResources().getDrawable(
								R.drawable.network_error), null, null);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setText(R.string.check_network);
			} else if (errorReason == BaseResult.State.NETWORK_ACCESS_ERROR) {
				mTextView.setCompoundDrawablesWithIntrinsicBounds(null,
						getContext().getResources().getDrawable(
								R.drawable.list_empty), null, null);
				actionButton.setVisibility(View.GONE);
				showDialogIfNeeded();
			} else {
				mTextView.setCompoundDrawablesWithIntrinsicBounds(null,
						getContext().getResources().getDrawable(
								R.drawable.list_empty), null, null);
				actionButton.setText(R.string.try_again);
				// Without a loader from setLoadingState, the button is hidden.
				if (dataLoader == null) {
					actionButton.setVisibility(View.GONE);
				}
			}
			// The listener is attached in every in-place case, even when the button is hidden.
			actionButton.setOnClickListener(new RetryClickListener(this,
					errorReason));
		}
	}

	/**
	 * An existing dialog is dismissed when the window stops being visible and shown when it
	 * returns, even if it was not showing before.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility != View.VISIBLE && dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		} else if (visibility == View.VISIBLE && dialog != null) {
			showDialogIfNeeded();
		}
	}

	/**
	 * Does nothing when the dialog is missing or already showing, so calls from several paths show
	 * it only once.
	 */
	private void showDialogIfNeeded() {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		if (dialog != null) {
			dialog.show();
		}
	}

}
