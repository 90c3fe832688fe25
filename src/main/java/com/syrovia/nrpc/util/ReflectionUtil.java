package com.syrovia.nrpc.util;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ReflectionUtil {

	/**
	 * Returns the type arguments of the generic superclass of o's class, e.g. Foo extends
	 * AbstractHandler&lt;Req,Res&gt; gives Req and Res; none when the superclass is not generic.
	 */
	public static Type[] getParameterizedTypes(Object o) {
		Type superclass = o.getClass().getGenericSuperclass();
		if (superclass instanceof ParameterizedType) {
			return ((ParameterizedType) superclass).getActualTypeArguments();
		}
		return new Type[0];
	}

	/**
	 * Turns a type into its class: a Class as it is, a parameterized type's raw class, a generic
	 * array type's array class; null for a type variable or a wildcard.
	 */
	public static Class<?> getClass(Type type) throws ClassNotFoundException {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return getClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof GenericArrayType) {
			Class<?> componentClass = getClass(((GenericArrayType) type).getGenericComponentType());
			return (componentClass == null) ? null : Array.newInstance(componentClass, 0).getClass();
		}
		return null;
	}
}
