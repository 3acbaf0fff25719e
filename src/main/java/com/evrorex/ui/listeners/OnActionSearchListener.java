/*
 * Callback contract that hands a search string to its implementer.
 */
package com.evrorex.ui.listeners;

public interface OnActionSearchListener {
    public void performSearch(String string);
}
