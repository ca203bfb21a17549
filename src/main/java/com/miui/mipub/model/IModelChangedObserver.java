/*
 * Callback that receives a changed model and a flag telling whether its data changed.
 */
package com.miui.mipub.model;

public interface IModelChangedObserver {
    public void onModelChanged(Model model, boolean dataChanged);
}
