/*
 * Declares the public class ChatHelper, which has no members.
 */
package com.evrorex.ui.helpers;

public class ChatHelper {
}
