/*
 * Callback that receives an upload progress value as an integer percentage.
 */
package com.evrorex.ui.listeners;

public interface ProgressListener {
    public void progressUpdate(int percentUploaded);
}
