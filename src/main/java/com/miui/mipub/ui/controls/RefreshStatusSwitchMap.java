/*
 * Builds a lookup from RefreshStatus ordinals to fixed case numbers 1 to 4 (normal, willrefresh,
 * refreshing, norefresh), so a switch can branch on these numbers instead of on the ordinals.
 */
package com.miui.mipub.ui.controls;

/**
 * Maps each {@link MessageListPullView.RefreshStatus} value to its switch case index.
 */
class RefreshStatusSwitchMap {
	static final int[] $SwitchMap$com$miui$mipub$ui$controls$MessageListPullView$RefreshStatus =
			new int[MessageListPullView.RefreshStatus.values().length];

	static {
		// Each entry is set in its own try, so a constant missing at run time leaves only its own
		// slot at 0, which matches no case.
		try {
			$SwitchMap$com$miui$mipub$ui$controls$MessageListPullView$RefreshStatus[MessageListPullView.RefreshStatus.normal.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$miui$mipub$ui$controls$MessageListPullView$RefreshStatus[MessageListPullView.RefreshStatus.willrefresh.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$miui$mipub$ui$controls$MessageListPullView$RefreshStatus[MessageListPullView.RefreshStatus.refreshing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$miui$mipub$ui$controls$MessageListPullView$RefreshStatus[MessageListPullView.RefreshStatus.norefresh.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
	}
}
