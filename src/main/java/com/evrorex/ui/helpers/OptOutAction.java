package com.evrorex.ui.helpers;

/**
 * Receives the user's opt-out choice from OptOutHelper.verifyOptOut, on the main thread.
 */
public interface OptOutAction
{
    void execute(boolean optOut);
}
