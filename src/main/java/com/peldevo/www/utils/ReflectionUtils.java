/*
 * Calls a method by name and parameter types, searching from the target's class up through its
 * superclasses.
 */
package com.peldevo.www.utils;

import java.lang.reflect.Method;

/**
 * 反射工具
 */
public class ReflectionUtils {

    /**
     * 在target的类及其父类中查找方法（包括私有方法）并调用，target为Class时调用其静态方法。
     * 失败时返回null。
     */
    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args) {
        try {
            // For a Class target the search starts at that class and invoke ignores the receiver.
            // A non-static match then fails inside invoke and null is returned.
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            for (; type != null; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    // The first declared match wins, so a subclass method hides its superclass's.
                    // An exception thrown by the method itself ends the search in the outer catch.
                    return method.invoke(target, args);
                } catch (NoSuchMethodException e) {
                    // 继续在父类中查找
                }
            }
            LogUtil.print("invokeMethod: no method " + name);
        } catch (Exception e) {
            LogUtil.print("invokeMethod " + name + " failed: " + e);
        }
        return null;
    }
}
