/*
 * Calls a public method by name, building its parameter types and argument values from parallel
 * string arrays. invokeMethod creates an instance through the class's public no-argument
 * constructor, resolves the method with the types from parameterTypes and passes the values from
 * convertArguments. Both helpers map int, float, double and boolean (lower-case or boxed spelling)
 * to primitives and treat any other name as String.
 */
package com.zenvivik.android.mipush;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 反射调用机制
 */

public class ReflectionInvoker {
    public ReflectionInvoker() {
    }

    /**
     * 调用相应的方法
     * @param className 类名
     * @param methodName 调用的方法名
     * @param parameterTypes 方法的参数类型
     * @param arguments 方法的参数值
     * @return 返回调用后的结果
     */
    public Object invokeMethod(String className, String methodName, String[] parameterTypes,String[] arguments) {
        // Returns the method's result, or null both on any failure (printed to standard error) and
        // for a void method, so callers cannot tell these apart.
        Object returnObject = null;
        try {
            Class classType = Class.forName(className);
            Constructor constructor = classType.getConstructor();
            Object object = constructor.newInstance();
            Method method = classType.getMethod(methodName, parameterTypes(parameterTypes));
            returnObject = method.invoke(object,convertArguments(parameterTypes,arguments));
        } catch (Exception e) {
            System.err.println(e);
        }
        return returnObject;
    }

    /**
     * 把一个字符串类型的参数转换为一个Class类型的参数
     *
     *
     * @param parameterTypes
     *            要转换的参数类型
     * @return 转换后的参数类型的数组
     */
    public Class[] parameterTypes(String[] parameterTypes) {
        // A null type name leaves a null entry in the result. Example: {"boolean","text"} gives
        // {boolean.class, String.class}.
        Class[] paraTypes = new Class[parameterTypes.length];
        for (int i = 0; i < paraTypes.length; i++) {
            if(parameterTypes[i] == null)
                continue;
            if (parameterTypes[i].equals("int") || parameterTypes[i].equals("Integer")) {
                paraTypes[i] = Integer.TYPE;
            } else if (parameterTypes[i].equals("float") || parameterTypes[i].equals("Float")) {
                paraTypes[i] = Float.TYPE;
            } else if (parameterTypes[i].equals("double") || parameterTypes[i].equals("Double")) {

                paraTypes[i] = Double.TYPE;
            } else if (parameterTypes[i].equals("boolean") || parameterTypes[i].equals("Boolean")) {
                paraTypes[i] = Boolean.TYPE;
            } else {
                paraTypes[i] = String.class;
            }
        }
        return paraTypes;
    }

    /**
     * 将字符串参数类型的字符串转换成合适类型的参数值
     *
     * @param para_type 参数类型
     * @param arguments
     *            要转换的值
     * @return 对象数组
     */
    public Object[] convertArguments(String[] para_type,String[] arguments) {
        // The loop runs over arguments.length, so para_type must be at least as long, and a null
        // value stays null. A parse error such as Integer.valueOf("x") throws
        // NumberFormatException, which invokeMethod catches. Boolean.valueOf yields true only for
        // "true" in any case, so "false" or any other text gives false.
        Object[] paraArg = new Object[arguments.length];
        for (int i = 0; i < paraArg.length; i++) {
            if(arguments[i] == null)
                continue;
            if (para_type[i].equals("int")  || para_type[i].equals("Integer")) {
                paraArg[i] = Integer.valueOf(arguments[i]);
            } else if (para_type[i].equals("float") || para_type[i].equals("Float")) {
                paraArg[i] = Float.valueOf(arguments[i]);
            } else if (para_type[i].equals("double") || para_type[i].equals("Double")) {
                paraArg[i] = Double.valueOf(arguments[i]);
            } else if (para_type[i].equals("boolean") || para_type[i].equals("Boolean")) {
                paraArg[i] = Boolean.valueOf(arguments[i]);
            } else {
                paraArg[i] = arguments[i];
            }
        }
        return paraArg;
    }
}
