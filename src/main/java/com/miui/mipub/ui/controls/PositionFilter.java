/*
 * Predicate that decides whether a given integer position is accepted.
 */
package com.miui.mipub.ui.controls;

public interface PositionFilter {
    boolean accepts(int position);
}
