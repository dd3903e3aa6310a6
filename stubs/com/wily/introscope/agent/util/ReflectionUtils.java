/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtils {
	private ReflectionUtils() {
	}

	/**
	 * Invokes the named method of the object, from its class, superclasses or interfaces, whose parameters
	 * accept the given types; it is made accessible first.
	 */
	public static Object invokeMethodOnObject(Object target, String methodName, Class[] parameterTypes, Object[] arguments)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (target == null) {
			throw new NoSuchMethodException(methodName + " on null");
		}
		List<Method> candidates = new ArrayList<Method>();
		collectMethods(target.getClass(), methodName, parameterTypes, candidates);
		for (Method method : candidates) {
			try {
				method.setAccessible(true);
			} catch (RuntimeException notAccessible) {
				continue;
			}
			return method.invoke(target, arguments);
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
	}

	private static void collectMethods(Class<?> type, String methodName, Class[] parameterTypes, List<Method> candidates) {
		if (type == null) {
			return;
		}
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), parameterTypes)) {
				candidates.add(method);
			}
		}
		collectMethods(type.getSuperclass(), methodName, parameterTypes, candidates);
		for (Class<?> implemented : type.getInterfaces()) {
			collectMethods(implemented, methodName, parameterTypes, candidates);
		}
	}

	private static boolean accepts(Class<?>[] declared, Class[] given) {
		if (declared.length != given.length) {
			return false;
		}
		for (int i = 0; i < declared.length; i++) {
			if (!declared[i].isAssignableFrom(given[i])) {
				return false;
			}
		}
		return true;
	}

	/** The value of the field declared by that class, made accessible. */
	public static Object getFieldValueOfObject(Class type, Object target, String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		Field field = type.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(target);
	}
}
