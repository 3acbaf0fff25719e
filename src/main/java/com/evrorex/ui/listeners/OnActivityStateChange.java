/*
 * Callback pair an implementer uses to react to pause and resume.
 */
package com.evrorex.ui.listeners;

public interface OnActivityStateChange {

    public void pause();
    public void resume();
}
