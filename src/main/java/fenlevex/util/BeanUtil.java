/*
 * Reads and writes a bean's property by name through JavaBeans introspection. Both paths find the
 * property descriptor by exact name and then invoke its getter or setter; writing first turns the
 * text into the setter's parameter type. A missing property, a missing accessor, or text that
 * cannot be converted throws IllegalArgumentException. An exception thrown by the accessor itself
 * arrives wrapped in InvocationTargetException.
 */
package fenlevex.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <pre>
 * JavaBean 속성 읽기/쓰기 (getter/setter).
 * 없는 속성은 IllegalArgumentException.
 * </pre>
 */
public class BeanUtil {

	/** Reads the property through its getter. */
	public static Object getProperty(Object bean, String name) throws InvocationTargetException, IllegalAccessException {
		Method m = getDescriptor(bean, name).getReadMethod();
		if (m == null) throw new IllegalArgumentException("no getter for property '" + name + "' of " + bean.getClass().getName());
		return m.invoke(bean);
	}

	/** Sets the property through its setter, converting the text to the setter's parameter type. */
	public static void setBeanProperty(Object bean, String name, String value) throws InvocationTargetException, IllegalAccessException {
		Method m = getDescriptor(bean, name).getWriteMethod();
		if (m == null) throw new IllegalArgumentException("no setter for property '" + name + "' of " + bean.getClass().getName());
		// Only the setter's first parameter type drives conversion. For example, setPort(int)
		// given " 8080 " receives 8080 after trimming.
		m.invoke(bean, convert(value, m.getParameterTypes()[0]));
	}

	private static PropertyDescriptor getDescriptor(Object bean, String name) {
		try {
			// Introspector includes superclass properties, and the "class" property that comes
			// from Object, in this scan.
			for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				if (p.getName().equals(name)) return p;
			}
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e.toString(), e);
		}
		throw new IllegalArgumentException("no property '" + name + "' in " + bean.getClass().getName());
	}

	private static Object convert(String v, Class<?> type) {
		// String and Object setters receive the text untouched, including null and surrounding
		// spaces.
		if (type == String.class || type == Object.class) return v;
		if (v == null) {
			if (type.isPrimitive()) throw new IllegalArgumentException("null for " + type.getName());
			return null;
		}
		// Numbers are parsed after trimming, so " 42 " becomes 42. Malformed text throws
		// NumberFormatException, which is itself an IllegalArgumentException.
		String t = v.trim();
		if (type == int.class || type == Integer.class) return Integer.valueOf(t);
		if (type == long.class || type == Long.class) return Long.valueOf(t);
		// Never fails: "true" in any letter case gives true, and every other text gives false.
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(t);
		if (type == double.class || type == Double.class) return Double.valueOf(t);
		if (type == float.class || type == Float.class) return Float.valueOf(t);
		if (type == short.class || type == Short.class) return Short.valueOf(t);
		if (type == byte.class || type == Byte.class) return Byte.valueOf(t);
		if (type == char.class || type == Character.class) {
			// Uses the untrimmed text, so " x" is rejected as two characters.
			if (v.length() != 1) throw new IllegalArgumentException("not one character: " + v);
			return v.charAt(0);
		}
		throw new IllegalArgumentException("cannot set " + type.getName() + " from text");
	}
}
