package com.meltatra.jato.util;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds, per class, the public methods that match a set of method specs, and keeps them by method
 * name. Methods that also match one of the excluded specs are left out: these are the general
 * methods (such as beginChildDisplay(ChildDisplayEvent)) whose names happen to fit a pattern of
 * the per-name methods they dispatch to. One registry is shared by all threads.
 */
public class MethodRegistry {
    private final MethodSpec[] specs;
    private final MethodSpec[] excludedSpecs;
    private final Map methodMaps = new HashMap();

    public MethodRegistry(MethodSpec[] specs, MethodSpec[] excludedSpecs) {
        this.specs = specs;
        this.excludedSpecs = excludedSpecs;
    }

    /**
     * Finds and keeps the matching methods of the class, if not done yet.
     */
    public void registerMethods(Class clazz) {
        getMethodMap(clazz);
    }

    /**
     * Returns an unmodifiable map from method name to Method of the matching public methods of
     * the class, its own and inherited ones.
     */
    public synchronized Map getMethodMap(Class clazz) {
        Map map = (Map) methodMaps.get(clazz);
        if (map == null) {
            map = new HashMap();
            Method[] methods = clazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (matchesAny(specs, methods[i]) && !matchesAny(excludedSpecs, methods[i])) {
                    map.put(methods[i].getName(), methods[i]);
                }
            }
            map = Collections.unmodifiableMap(map);
            methodMaps.put(clazz, map);
        }
        return map;
    }

    private static boolean matchesAny(MethodSpec[] specs, Method method) {
        for (int i = 0; specs != null && i < specs.length; i++) {
            if (specs[i].matches(method)) {
                return true;
            }
        }
        return false;
    }
}
