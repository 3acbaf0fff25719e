/*
 * Callback contract for passing a single text message to an implementer.
 */
package com.evrorex.ui.listeners;

public interface NotificationDelegate {

    public void notify(String message);

}
