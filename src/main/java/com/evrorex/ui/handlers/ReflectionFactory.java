package com.evrorex.ui.handlers;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reaches optional SDK classes by name (the legacy AdMob and Inneractive SDKs), so the app runs
 * whether or not they are packaged. Every method returns null when the class, member or matching
 * signature is missing, or when the call itself throws; none of them throws, because the ad
 * handlers call them from static initialisers.
 */
public class ReflectionFactory {
	private static final String TAG = "ReflectionFactory";

	private ReflectionFactory() {
	}

	/**
	 * The value of a static field, e.g. field("com.google.ads.AdSize", "SMART_BANNER").
	 */
	public static Object field(final String className, final String fieldName) {
		try {
			return Class.forName(className).getField(fieldName).get(null);
		} catch (Throwable t) {
			Log.d(TAG, "No field " + className + "." + fieldName + ": " + t);
			return null;
		}
	}

	/**
	 * A new instance through the first public constructor whose parameters accept the arguments;
	 * Integer, Boolean and the other wrappers also match the primitive parameter types.
	 */
	public static Object create(final String className, final Object... args) {
		final Object[] arguments = args == null ? new Object[0] : args;
		try {
			for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
				if (matches(constructor.getParameterTypes(), arguments)) {
					return constructor.newInstance(arguments);
				}
			}
			Log.d(TAG, "No constructor of " + className + " for " + arguments.length + " arguments");
		} catch (Throwable t) {
			Log.d(TAG, "Cannot create " + className + ": " + t);
		}
		return null;
	}

	/**
	 * Calls the first public method of the target's class with that name whose parameters accept
	 * the arguments, and returns its result. A null target gives null.
	 */
	public static Object call(final Object target, final String methodName, final Object... args) {
		if (target == null) {
			return null;
		}
		final Object[] arguments = args == null ? new Object[0] : args;
		try {
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equals(methodName)
					&& matches(method.getParameterTypes(), arguments)) {
					return method.invoke(target, arguments);
				}
			}
			Log.d(TAG, "No method " + methodName + " on " + target.getClass().getName());
		} catch (Throwable t) {
			Log.e(TAG, "Call of " + methodName + " failed", t);
		}
		return null;
	}

	/**
	 * The constant of an enum by name, e.g. enumVal("...InneractiveAd$IaAdType", "Banner").
	 */
	public static Object enumVal(final String enumClassName, final String constantName) {
		try {
			final Class<?> enumClass = Class.forName(enumClassName);
			for (Object constant : enumClass.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(constantName)) {
					return constant;
				}
			}
		} catch (Throwable t) {
			Log.d(TAG, "No enum " + enumClassName + "." + constantName + ": " + t);
		}
		return null;
	}

	/**
	 * An instance of the named interface whose calls go to the handler. equals, hashCode and
	 * toString are answered here, so a handler that returns null for them does no harm.
	 */
	public static Object implementInterface(final String interfaceName,
		final ReflectionMethodHandler handler) {
		try {
			final Class<?> iface = Class.forName(interfaceName);
			return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
				new InvocationHandler() {
					@Override
					public Object invoke(final Object proxy, final Method method, final Object[] args)
						throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							if ("equals".equals(method.getName())) {
								return proxy == args[0];
							} else if ("hashCode".equals(method.getName())) {
								return System.identityHashCode(proxy);
							}
							return interfaceName + "@" + Integer.toHexString(System.identityHashCode(proxy));
						}
						return handler.handle(proxy, method, args);
					}
				});
		} catch (Throwable t) {
			Log.d(TAG, "No interface " + interfaceName + ": " + t);
			return null;
		}
	}

	private static boolean matches(final Class<?>[] types, final Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (!wrap(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(final Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}
}
