package com.xiaomi.stats;

import java.util.Hashtable;

/**
 * Holds one static Hashtable, created once when the class is initialized.
 */
class ObjectCache {

    static Hashtable entries;

    static {
        entries = new Hashtable();
    }
}
