/*
 * States of the pull header; none is the starting value before any status is set.
 */
package com.miui.mipub.ui.controls;

enum RefreshStatus {
    none, normal, willrefresh, refreshing, norefresh
}
