package com.evrorex.ui.framework;

/**
 * Marker for the classes that draw the app's named package images.
 */
public interface ImageNames {
}
