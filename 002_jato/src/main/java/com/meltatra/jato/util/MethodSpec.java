package com.meltatra.jato.util;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Describes a family of methods by name pattern, return type and parameter types. The pattern
 * may hold one "*", which stands for one or more characters; for example "begin*Display" matches
 * "beginNameDisplay" but not "beginDisplay".
 */
public class MethodSpec {
    private final String prefix;
    private final String suffix;
    private final boolean wildcard;
    private final Class returnType;
    private final Class[] parameterTypes;

    public MethodSpec(String namePattern, Class returnType, Class[] parameterTypes) {
        int star = namePattern.indexOf('*');
        wildcard = star != -1;
        prefix = wildcard ? namePattern.substring(0, star) : namePattern;
        suffix = wildcard ? namePattern.substring(star + 1) : "";
        this.returnType = returnType;
        this.parameterTypes = parameterTypes;
    }

    /**
     * Whether the method has a matching name and exactly the return and parameter types of this
     * spec.
     */
    public boolean matches(Method method) {
        String name = method.getName();
        boolean nameMatches = wildcard
            ? name.length() > prefix.length() + suffix.length()
                && name.startsWith(prefix) && name.endsWith(suffix)
            : name.equals(prefix);
        return nameMatches && method.getReturnType() == returnType
            && Arrays.equals(method.getParameterTypes(), parameterTypes);
    }
}
