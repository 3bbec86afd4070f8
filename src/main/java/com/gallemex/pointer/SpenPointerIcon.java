/*
 * Calls static methods of the platform class android.view.PointerIcon by reflection to set, change
 * or remove the hovering pen icon. A single shared instance looks up the class on first use and
 * caches each Method after its first lookup. Failures in lookup or invocation reach the caller as
 * the declared checked exceptions.
 */
package com.gallemex.pointer;

import android.graphics.drawable.Drawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpenPointerIcon {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static SpenPointerIcon instance = null;
    private Class pointerIconClass;
    private boolean loaded = false;
    private Method setIconMethod;
    private Method setIconTypeMethod;
    private Method removeCustomIconMethod;

    public static SpenPointerIcon getInstance() {
        if (instance == null) {
            instance = new SpenPointerIcon();
        }
        return instance;
    }

    public int setHoveringSpenIcon(int iconType, Drawable icon) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ensureLoaded();
        if (this.setIconMethod == null) {
            this.setIconMethod = this.pointerIconClass.getMethod("setHoveringSpenIcon", new Class[]{Integer.TYPE, Drawable.class});
        }
        // Invoked with a null receiver, as static methods are, and the returned Integer is unboxed
        // as the result.
        return ((Integer) this.setIconMethod.invoke(null, new Object[]{Integer.valueOf(iconType), icon})).intValue();
    }

    public void setSpenIconType(int type) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ensureLoaded();
        if (this.setIconTypeMethod == null) {
            // The same method name as in setHoveringSpenIcon, but the two-int overload. Its second
            // argument is always -1 here.
            this.setIconTypeMethod = this.pointerIconClass.getMethod("setHoveringSpenIcon", new Class[]{Integer.TYPE, Integer.TYPE});
        }
        this.setIconTypeMethod.invoke(null, new Object[]{Integer.valueOf(type), Integer.valueOf(-1)});
    }

    public void removeSpenCustomIcon(int type) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ensureLoaded();
        if (this.removeCustomIconMethod == null) {
            this.removeCustomIconMethod = this.pointerIconClass.getMethod("removeHoveringSpenCustomIcon", new Class[]{Integer.TYPE});
        }
        this.removeCustomIconMethod.invoke(null, new Object[]{Integer.valueOf(type)});
    }

    private void ensureLoaded() throws ClassNotFoundException {
        // The class lookup runs until it succeeds once; later calls reuse pointerIconClass.
        if (!this.loaded) {
            this.pointerIconClass = Class.forName("android.view.PointerIcon");
            this.loaded = true;
        }
    }
}
