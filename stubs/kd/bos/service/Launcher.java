/*
 * Stand-in for the host's part of the start (the platform is the host and can't be had):
 * java kd.bos.service.Launcher NAME METHOD '[args as one JSON array]' looks the service up with
 * ServiceFactory, calls METHOD with the arguments as parsed, converting those not already of its
 * parameter types, and prints the result as JSON.
 */
package kd.bos.service;

import java.lang.reflect.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.epm.eb.servicehelper.ServiceFactory;

public class Launcher {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: NAME METHOD [JSON-ARRAY]");
            System.exit(2);
        }
        Object result = call(args[0], args[1], JSON.parseArray(args.length > 2 ? args[2] : "[]"));
        System.out.println(JSON.toJSONString(result));
    }

    public static Object call(String serviceName, String methodName, JSONArray args) throws Exception {
        Object service = ServiceFactory.getService(serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Object arg = args.get(i);
                    values[i] = arg == null || method.getParameterTypes()[i].isInstance(arg)
                            ? arg : args.getObject(i, method.getGenericParameterTypes()[i]);
                }
                return method.invoke(service, values);
            }
        }
        throw new NoSuchMethodException(serviceName + "." + methodName);
    }
}
