/*
 * Audio media model whose constructor passes null for every argument of its MediaModel superclass.
 */
package com.miui.mipub.model;

public class AudioModel extends MediaModel {
    protected AudioModel() {
        super(null, null, null, null, null);
    }
}
