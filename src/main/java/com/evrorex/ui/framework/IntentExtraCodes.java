package com.evrorex.ui.framework;

/**
 * Marker for the classes that read and write the app's intent extras.
 */
public interface IntentExtraCodes {
}
