/*
 * Serializable base class holding the raw extension string that its subclasses store.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import java.io.Serializable;

public abstract class ExtensionData implements Serializable {
    private static final long serialVersionUID = 2944522786234637806L;
    protected String mExtensionString;
}
