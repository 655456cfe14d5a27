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
 * args means no arguments); a static method is called as is, otherwise on a new instance made with
 * the public no-argument constructor. An exception thrown by the method is thrown on unchanged
 * when it is unchecked.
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
		Method target = findMethod(cls, method, callArgs);
		try {
			Object receiver = Modifier.isStatic(target.getModifiers()) ? null
					: cls.getDeclaredConstructor().newInstance();
			return target.invoke(receiver, callArgs);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(className + "." + method + " failed", cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot call " + className + "." + method, e);
		}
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
