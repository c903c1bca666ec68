/*
 * String prefix constants, each ending in a colon; every one except OC starts with the DB prefix,
 * so a match on DB also matches those longer prefixes.
 */
package com.meltatra.xslui.dbtrans;

public class DbTransConstants {
    public static final String EXPR_EXPR = "db:expr:";
    public static final String CONF_EXPR = "db:config:";
    public static final String VAR_EXPR = "db:var:";
    public static final String PARAM_EXPR = "db:param:";
    public static final String DB = "db:";
    public static final String COUNT_EXPR = "db:count:";
    public static final String XML_EXPR = "db:xml:";
    public static final String OC = "oc:";
} // DbTransConstants
