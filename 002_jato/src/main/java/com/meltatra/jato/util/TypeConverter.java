package com.meltatra.jato.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts values between the types used by display fields and models. A null value stays null
 * (or gives the zero/false of a primitive result); text that does not parse as the wanted number
 * type throws NumberFormatException.
 */
public class TypeConverter {
    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * True for Boolean.TRUE, a non-zero number, or text "true", "yes", "on" or "1" (any case).
     */
    public static boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")
            || text.equalsIgnoreCase("on") || text.equals("1");
    }

    public static int asInt(Object value) {
        Number number = (Number) asType(Integer.class, value);
        return number == null ? 0 : number.intValue();
    }

    public static double asDouble(Object value) {
        Number number = (Number) asType(Double.class, value);
        return number == null ? 0 : number.doubleValue();
    }

    /**
     * Converts the value to the given type, a Class or a class name. A null type, or a value
     * already of the type, returns the value itself. Empty text converts to null for any type but
     * String.
     */
    public static Object asType(Object type, Object value) {
        Class clazz;
        if (type instanceof String) {
            try {
                clazz = Class.forName((String) type);
            } catch (ClassNotFoundException e) {
                throw new WrapperRuntimeException("Unknown value type \"" + type + "\"", e);
            }
        } else {
            clazz = (Class) type;
        }
        if (clazz == null || value == null) {
            return value;
        }
        clazz = wrapperClass(clazz);
        if (clazz.isInstance(value)) {
            return value;
        }
        if (clazz == String.class) {
            return value.toString();
        }
        if (clazz == Boolean.class) {
            return Boolean.valueOf(asBoolean(value));
        }
        String text = value.toString().trim();
        if (text.length() == 0) {
            return null;
        }
        if (value instanceof Number && clazz != BigDecimal.class && clazz != BigInteger.class) {
            Number number = (Number) value;
            if (clazz == Integer.class) return Integer.valueOf(number.intValue());
            if (clazz == Long.class) return Long.valueOf(number.longValue());
            if (clazz == Double.class) return Double.valueOf(number.doubleValue());
            if (clazz == Float.class) return Float.valueOf(number.floatValue());
            if (clazz == Short.class) return Short.valueOf(number.shortValue());
            if (clazz == Byte.class) return Byte.valueOf(number.byteValue());
        }
        if (clazz == Integer.class) return Integer.valueOf(text);
        if (clazz == Long.class) return Long.valueOf(text);
        if (clazz == Double.class) return Double.valueOf(text);
        if (clazz == Float.class) return Float.valueOf(text);
        if (clazz == Short.class) return Short.valueOf(text);
        if (clazz == Byte.class) return Byte.valueOf(text);
        if (clazz == BigDecimal.class) return new BigDecimal(text);
        if (clazz == BigInteger.class) return new BigInteger(text);
        if (clazz == Character.class) return Character.valueOf(text.charAt(0));
        if (clazz == java.sql.Timestamp.class) return java.sql.Timestamp.valueOf(text);
        if (clazz == java.sql.Date.class) return java.sql.Date.valueOf(text);
        if (clazz == java.sql.Time.class) return java.sql.Time.valueOf(text);
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName()
            + " to " + clazz.getName());
    }

    private static Class wrapperClass(Class clazz) {
        if (!clazz.isPrimitive()) return clazz;
        if (clazz == int.class) return Integer.class;
        if (clazz == long.class) return Long.class;
        if (clazz == double.class) return Double.class;
        if (clazz == float.class) return Float.class;
        if (clazz == boolean.class) return Boolean.class;
        if (clazz == short.class) return Short.class;
        if (clazz == byte.class) return Byte.class;
        return Character.class;
    }
}
