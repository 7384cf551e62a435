package cn.pedant.SafeWebViewBridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SafeWebViewBridge library, which no registry serves. Once a page has loaded
 * a quarter, it gets a JS object under the given name with one function per public static method
 * of the given class. A call goes through prompt() to onJsPrompt, which runs the Java method
 * (a leading WebView parameter gets this web view) and answers {"code":200|500,"result":...};
 * the JS function returns the result.
 */
public class InjectedChromeClient extends WebChromeClient {

    private final String name;
    private final List<Method> methods = new ArrayList<Method>();
    private boolean injected;

    public InjectedChromeClient(String injectedName, Class injectedCls) {
        name = injectedName;
        for (Method method : injectedCls.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                methods.add(method);
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            StringBuilder js = new StringBuilder("javascript:(function(){var b=window.").append(name).append("={};");
            for (Method method : methods) {
                js.append("b.").append(method.getName()).append("=function(){return JSON.parse(prompt(JSON.stringify({method:'")
                        .append(method.getName()).append("',args:Array.prototype.slice.call(arguments)}),'")
                        .append(name).append("')).result;};");
            }
            view.loadUrl(js.append("})()").toString());
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (!name.equals(defaultValue)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        String answer;
        try {
            JSONObject call = new JSONObject(message);
            answer = new JSONObject().put("code", 200).put("result", JSONObject.wrap(invoke(view, call.getString("method"), call.getJSONArray("args")))).toString();
        } catch (Exception e) {
            answer = "{\"code\":500,\"result\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        result.confirm(answer);
        return true;
    }

    private Object invoke(WebView view, String methodName, JSONArray args) throws Exception {
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            int offset = types.length - args.length();
            if (!method.getName().equals(methodName) || offset < 0 || offset > 1
                    || (offset == 1 && !types[0].isAssignableFrom(WebView.class))) {
                continue;
            }
            Object[] values = new Object[types.length];
            if (offset == 1) {
                values[0] = view;
            }
            for (int i = 0; i < args.length(); i++) {
                values[i + offset] = convert(types[i + offset], args.get(i));
            }
            return method.invoke(null, values);
        }
        throw new NoSuchMethodException(methodName + " with " + args.length() + " arguments");
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(String.valueOf(value));
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            Number n = value instanceof Number ? (Number) value : Double.valueOf(String.valueOf(value));
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            return n.doubleValue();
        }
        return value;
    }
}
