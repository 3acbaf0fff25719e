package com.evrorex.ui.handlers;

import java.lang.reflect.Method;

/**
 * Receives the calls made on an interface implemented at runtime by
 * ReflectionFactory.implementInterface (the ad SDKs' listeners, which are looked up by name).
 */
public interface ReflectionMethodHandler {
	public Object handle(Object proxy, Method method, Object[] args) throws Throwable;
}
