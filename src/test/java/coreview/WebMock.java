/*
 * Builds one dynamic proxy for any servlet interface and answers the request, response and context
 * calls the tests use from the given method, parameters and document root. Attributes live in a
 * map owned by that proxy.
 */
package coreview;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Servlet objects of the tests as proxies. */
public final class WebMock {

    /** A request (method, params), response or context (resources below docRoot); others answer null/false/0. */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, String method, Map<String, String[]> params, File docRoot) {
        // Each proxy gets its own attribute map, which getAttribute, setAttribute and
        // getAttributeNames share.
        Map<String, Object> attrs = new HashMap<String, Object>();
        return (T) Proxy.newProxyInstance(WebMock.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            case "getMethod": return method;
            case "getRequestURI": return "/page";
            case "getAttribute": return attrs.get(a[0]);
            case "setAttribute": attrs.put((String) a[0], a[1]); return null;
            case "getAttributeNames": return Collections.enumeration(attrs.keySet());
            case "getParameterMap": return params;
            case "getParameterNames": return Collections.enumeration(params.keySet());
            case "getParameterValues": return params.get(a[0]);
            // The resource path is resolved below docRoot.
            case "getResource": return new File(docRoot, (String) a[0]).toURI().toURL();
            case "getLocale": return Locale.ENGLISH;
            // Identity-based hashCode and equals let proxies serve as map keys.
            case "hashCode": return System.identityHashCode(p);
            case "equals": return p == a[0];
            default:
                Class<?> r = m.getReturnType();
                // Primitive return types need a value, because a null returned for them would
                // throw a NullPointerException; other types get null.
                return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            }
        });
    }
}
