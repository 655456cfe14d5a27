// Stand-in for the host platform (kd.bos.servicehelper): calls a business service of another application by reflection.
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Naming rule: service {@code <Service>} of application {@code <app>} in cloud {@code <cloud>} is
 * the class {@code kd.<cloud>.<app>.service.<Service>}; for example ("fi", "cal",
 * "CalStandardCostDiffBillService") is {@code kd.fi.cal.service.CalStandardCostDiffBillService}
 * and ("macc", "cad", "SubElementAndMatService") is
 * {@code kd.macc.cad.service.SubElementAndMatService}. The product's own services (cloud macc) are
 * written under src/main/java, the inventory-costing application's (fi/cal) are stand-ins under
 * stubs/. The method is the public method of that name whose parameters take the arguments (null
 * args means no arguments), called as {@link #invoke} does.
 */
public final class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		Object[] callArgs = args == null ? new Object[0] : args;
		String className = "kd." + cloud + "." + app + ".service." + service;
		Class<?> cls;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no service " + className, e);
		}
		return invoke(cls, findMethod(cls, method, callArgs), callArgs);
	}

	/**
	 * Calls a public method of the class: a static one as is, another on a new instance made with the
	 * public no-argument constructor. What the method throws is thrown as {@link #rethrow} does.
	 */
	public static Object invoke(Class<?> cls, Method method, Object[] args) {
		try {
			Object receiver = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
			return method.invoke(receiver, args);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause(), cls.getName() + "." + method.getName());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot call " + cls.getName() + "." + method.getName(), e);
		}
	}

	/**
	 * What a called method or task threw: an unchecked exception is thrown on unchanged, a checked
	 * one is given back wrapped for the caller to throw.
	 */
	public static RuntimeException rethrow(Throwable cause, String what) {
		if (cause instanceof RuntimeException) {
			throw (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		return new IllegalStateException(what + " failed", cause);
	}

	private static Method findMethod(Class<?> cls, String name, Object[] args) {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		throw new IllegalStateException("no method " + cls.getName() + "." + name + " for " + args.length + " arguments");
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (args[i] == null) {
				if (t.isPrimitive()) {
					return false;
				}
			} else if (!MethodType.methodType(t).wrap().returnType().isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
