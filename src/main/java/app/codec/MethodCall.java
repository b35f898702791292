/*
 * Immutable pair of a method name and an untyped arguments object. Key lookups work the same way
 * for Map and JSONObject arguments, and any other kind of argument has no keys at all.
 */
package app.codec;

import org.json.JSONObject;

import java.util.Map;

/**
 * A method name with its arguments. Keyed arguments (a Map or a JSONObject) can be read by key.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument stored under key, or null when it is absent, JSON null, or the arguments are not keyed.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        Object value = null;
        if (arguments instanceof Map) {
            value = ((Map<?, ?>) arguments).get(key);
        } else if (arguments instanceof JSONObject) {
            value = ((JSONObject) arguments).opt(key);
        }
        // opt returns the JSONObject.NULL sentinel for a JSON null, and that sentinel is turned
        // into null here. The cast is unchecked, so a wrong T fails only where the caller uses the
        // value.
        return value == JSONObject.NULL ? null : (T) value;
    }

    public boolean hasArgument(String key) {
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).containsKey(key);
        }
        // Unlike argument, a key whose value is JSON null or a Map null still counts as present
        // here.
        return arguments instanceof JSONObject && ((JSONObject) arguments).has(key);
    }
}
