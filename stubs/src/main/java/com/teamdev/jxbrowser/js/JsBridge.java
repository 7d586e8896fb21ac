package com.teamdev.jxbrowser.js;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Display;

/**
 * Part of the stand-in for the JxBrowser API (not served by any registry, see
 * shared/DEPENDENCIES.md); no JxBrowser type. It runs the JavaScript of the stand-in's frames in an
 * SWT browser with Browser.evaluate, on the browser's UI thread.
 * <p>
 * Values coming from the page: null and undefined give null, strings, booleans and numbers (as
 * Double) stay as they are, a function gives a JsFunction and any other object a JsObject. Such
 * objects are kept by the page in window.__jxbrowser, tagged with a token of that page, so that a
 * JsObject of a page that has gone fails instead of reaching an object of the next page.
 * <p>
 * Values going to the page: null, strings, booleans, numbers and JsObjects as they are; any other
 * Java object as a JavaScript object whose functions call the object's JsAccessible methods
 * through SWT BrowserFunctions.
 */
public final class JsBridge {

    private static final String INIT = "if(!window.__jxbrowser){window.__jxbrowser={"
            + "t:Math.random().toString(36).slice(2),o:[],"
            + "w:function(v){var k=typeof v;if(v===null||k==='undefined'){return null;}"
            + "if(k==='function'||k==='object'){this.o.push(v);return [k,this.o.length-1,this.t];}"
            + "return v;},"
            + "g:function(i,t){if(t!==this.t){throw new Error('The JavaScript object belongs to a page that is no longer loaded');}"
            + "return this.o[i];}};}";

    private final Browser mWidget;

    /** Java objects handed to the page, with the names of their BrowserFunctions by method name */
    private final Map<Object, Map<String, String>> mExported = new IdentityHashMap<Object, Map<String, String>>();

    public JsBridge(Browser widget) {
        mWidget = widget;
    }

    /**
     * Runs the script in the page's global scope and returns its value.
     */
    public Object evaluate(String script) {
        return onUiThread(() -> run("return window.__jxbrowser.w((0,eval)(" + literal(script) + "));"));
    }

    Object property(JsObject object, String name) {
        return onUiThread(() -> run("return window.__jxbrowser.w(" + ref(object) + "[" + literal(name) + "]);"));
    }

    void putProperty(JsObject object, String name, Object value) {
        onUiThread(() -> run(ref(object) + "[" + literal(name) + "]=" + toJs(value) + ";return null;"));
    }

    Object invoke(JsFunction function, JsObject thisObject, Object[] args) {
        return onUiThread(() -> {
            StringBuilder call = new StringBuilder("return window.__jxbrowser.w(");
            call.append(ref(function)).append(".apply(");
            call.append(thisObject == null ? "null" : ref(thisObject)).append(",[");
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) {
                        call.append(',');
                    }
                    call.append(toJs(args[i]));
                }
            }
            call.append("]));");
            return run(call.toString());
        });
    }

    private Object run(String body) {
        Object value = mWidget.evaluate(INIT + body);
        if (value instanceof Object[]) {
            Object[] handle = (Object[]) value;
            int index = ((Number) handle[1]).intValue();
            String token = (String) handle[2];
            return "function".equals(handle[0]) ? new JsFunction(this, index, token) : new JsObject(this, index, token);
        }
        return value;
    }

    private <T> T onUiThread(Supplier<T> work) {
        Display display = mWidget.getDisplay();
        if (display.getThread() == Thread.currentThread()) {
            return work.get();
        }
        List<T> result = new ArrayList<T>(1);
        List<RuntimeException> error = new ArrayList<RuntimeException>(1);
        display.syncExec(() -> {
            try {
                result.add(work.get());
            } catch (RuntimeException e) {
                error.add(e);
            }
        });
        if (!error.isEmpty()) {
            throw error.get(0);
        }
        return result.get(0);
    }

    private String ref(JsObject object) {
        if (object.mBridge != this) {
            throw new IllegalArgumentException("The JavaScript object belongs to another browser");
        }
        return "window.__jxbrowser.g(" + object.mIndex + "," + literal(object.mPageToken) + ")";
    }

    private String toJs(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return literal((String) value);
        }
        if (value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }
        if (value instanceof JsObject) {
            return ref((JsObject) value);
        }
        StringBuilder object = new StringBuilder("{");
        for (Map.Entry<String, String> function : export(value).entrySet()) {
            if (object.length() > 1) {
                object.append(',');
            }
            object.append(literal(function.getKey())).append(":function(){return window[")
                    .append(literal(function.getValue())).append("].apply(null,arguments);}");
        }
        return object.append('}').toString();
    }

    /**
     * Makes one BrowserFunction for each name of the object's JsAccessible methods, the first time
     * the object is handed to the page; SWT keeps them for the pages loaded later.
     */
    private Map<String, String> export(Object object) {
        Map<String, String> functions = mExported.get(object);
        if (functions == null) {
            functions = new LinkedHashMap<String, String>();
            int id = mExported.size() + 1;
            for (Method method : accessibleMethods(object.getClass())) {
                String name = method.getName();
                if (!functions.containsKey(name)) {
                    String functionName = "__jxbrowser_java_" + id + "_" + name;
                    functions.put(name, functionName);
                    new BrowserFunction(mWidget, functionName) {
                        @Override
                        public Object function(Object[] arguments) {
                            return callJava(object, name, arguments);
                        }
                    };
                }
            }
            mExported.put(object, functions);
        }
        return functions;
    }

    private static List<Method> accessibleMethods(Class<?> type) {
        boolean all = type.isAnnotationPresent(JsAccessible.class);
        List<Method> methods = new ArrayList<Method>();
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.isAnnotationPresent(JsAccessible.class) || (all && method.getDeclaringClass() == type)) {
                methods.add(method);
            }
        }
        return methods;
    }

    /**
     * Calls the JsAccessible method of that name whose parameter count matches the arguments.
     */
    private static Object callJava(Object object, String name, Object[] arguments) {
        Object[] args = arguments == null ? new Object[0] : arguments;
        for (Method method : accessibleMethods(object.getClass())) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = toJava(args[i], types[i]);
                }
                try {
                    Object result = method.invoke(object, values);
                    return result instanceof Boolean || result instanceof Number || result instanceof String ? result : null;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " with " + args.length + " arguments");
    }

    private static Object toJava(Object value, Class<?> type) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for a parameter of type " + type);
            }
            return null;
        }
        if (type == String.class || type == Object.class) {
            return type == String.class ? String.valueOf(value) : value;
        }
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
        }
        throw new IllegalArgumentException(value + " for a parameter of type " + type.getName());
    }

    /**
     * A JavaScript string literal of the text.
     */
    static String literal(String text) {
        StringBuilder literal = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                literal.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                literal.append(String.format("\\u%04x", (int) c));
            } else {
                literal.append(c);
            }
        }
        return literal.append('"').toString();
    }
}
