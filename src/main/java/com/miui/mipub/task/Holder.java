/*
 * Empty final class in the task package, with no fields or methods.
 */
package com.miui.mipub.task;

public final class Holder {
}
