/*
 * Video media model whose constructor passes null for every argument of its RegionMediaModel
 * superclass.
 */
package com.miui.mipub.model;

public class VideoModel extends RegionMediaModel {
    protected VideoModel() {
        super(null, null, null, null, null, null);
    }
}
