/*
 * Holds the regular expressions, built from RegexHelper pieces, that FilterCondition and
 * FilterRecord use to tokenise Sieve filter scripts, plus display keys for match types and header
 * types. The simple patterns are set where the fields are declared. The composite ones are set in
 * the static block in a fixed order, because each builds on earlier ones: a single argument, a
 * field list, a single test, a test list, an action, an action block, and finally a whole
 * if-filter.
 */
package com.sun.uwc.common.model;

public class FilterConstants {
    
    /**
     * Group 1 captures the text before the first # on the line.
     */
    static public final String commentPat = "([^#]*)#[^#]*";
    /**
     * Parses the line written by FilterRecord.getNameLine: group 1 is the name, 2 the order (may
     * be negative), 3 the type, and 5 the optional mobile index.
     */
    static public final String nameOrderTypePat = "[^\\$]*\\$Name=\"([^\"]+)\"\\s+\\$Order=(\\-?\\d+)\\s+\\$Type=\"([^\"]+)\"(\\s+\\$Mobile=(\\d+))?";

    /**
     * The \b word boundaries make each command and operator match only as a whole word. singleArg
     * and the fields on the later lines stay null until the static block below sets them.
     */
    static public RegexHelper cmdRegex = new RegexHelper("\\bheader\\b|\\benvelope\\b|\\baddress\\b|\\bsize\\b"),
                              opRegex = new RegexHelper(":is\\b|:contains\\b|:matches\\b|:over\\b|:under\\b"),                    
                              testListOp = new RegexHelper("\\banyof\\b|\\ballof\\b"),
                              wsRegex = new RegexHelper("\\s+"),
                              zwsRegex = new RegexHelper("\\s*"),
                              wordRegex = new RegexHelper("\\w+"),                    
                              numRegex = new RegexHelper("\\d+"),                    
                              multRegex = new RegexHelper("K|M|G"),
                              singleArg, mobileRegex = new RegexHelper("\\d{6,100}[^\\d]+"),
							  trueRegex = new RegexHelper("\\btrue\\b"), notOpRegex = new RegexHelper("\\bnot\\b"),

							  fieldListRegex, cmdOpRegex, singleTestCmdRegex, singleTestNegCmdRegex, totalSingleTestCmdRegex,
                              testListRegex, testListCmdRegex, totalTestCmdRegex, actionCmdRegex, actionListRegex,
                              actionListWrappedWS, blockRegex, filterRegex;

    public static String MATCHTYPE_CONTAINS = "contains";
    public static String MATCHTYPE_DOES_NOT_CONTAIN = "does not contain";
    public static String MATCHTYPE_IS = "is";
    public static String MATCHTYPE_IS_NOT = "is not";
    public static String MATCHTYPE_BEGINS_WITH = "begins with";
    public static String MATCHTYPE_ENDS_WITH = "ends with";
    public static String MATCHTYPE_MATCHES = "matches";
    public static final String[] matchTypesArray =  {MATCHTYPE_CONTAINS, MATCHTYPE_DOES_NOT_CONTAIN, MATCHTYPE_IS,
                                                     MATCHTYPE_IS_NOT, MATCHTYPE_BEGINS_WITH, MATCHTYPE_ENDS_WITH,
                                                     MATCHTYPE_MATCHES};
    // the size operators, as FilterConditionListModel writes and reads them
    public static String MATCHTYPE_LESS_THAN = "0";
    public static String MATCHTYPE_GREATER_THAN = "1";
    // in the order of the labels of uwc-mail-options-filter-headerTypeList
    public static String HEADERTYPE_SENDER = "sender";
    public static String HEADERTYPE_RECIPIENT = "recipient";
    public static String HEADERTYPE_TO = "to";
    public static String HEADERTYPE_CC = "cc";
    public static String HEADERTYPE_SUBJECT = "subject";
    public static String HEADERTYPE_MESSAGE_SIZE = "message size";
    public static final String[] headerTypesArray = {HEADERTYPE_SENDER, HEADERTYPE_RECIPIENT, HEADERTYPE_TO,
                                                     HEADERTYPE_CC, HEADERTYPE_SUBJECT, HEADERTYPE_MESSAGE_SIZE};
    static {
        // singleArg matches one quoted string such as "Subject" or a number with a unit such as
        // 10M; an unquoted number with no unit does not match.
        singleArg = new RegexHelper("\"[^\"]+\"");
        singleArg = singleArg.or(numRegex.and(multRegex));
        RegexHelper s1 = RegexHelper.star("," + singleArg);
        
        // A field list is one argument or a bracketed, comma-separated list such as ["To","Cc"],
        // with no spaces after the commas.
        fieldListRegex = singleArg.or("\\[" + singleArg.and(s1) + "\\]");        
        cmdOpRegex = cmdRegex.and(wsRegex).and(opRegex).and(wsRegex);
        //the value list is optional, e.g. header :contains "X-myheader"
        singleTestCmdRegex = cmdOpRegex.and(fieldListRegex).and(wsRegex.and(fieldListRegex).or(zwsRegex));
        singleTestNegCmdRegex = new RegexHelper("not" + wsRegex + singleTestCmdRegex);
        // A single test may also be negated with not, or be the bare word true used by the
        // all-incoming rule.
        totalSingleTestCmdRegex = singleTestCmdRegex.or(singleTestNegCmdRegex).or(trueRegex);
        
        RegexHelper star = RegexHelper.star("," + totalSingleTestCmdRegex);                
        testListRegex = totalSingleTestCmdRegex.and(star);
        
        // Matches a list of tests such as anyof (test,test), with optional whitespace after the
        // keyword.
        testListCmdRegex = testListOp.and(zwsRegex).and("\\(" + testListRegex + "\\)");                

        totalTestCmdRegex = totalSingleTestCmdRegex.or(testListCmdRegex);
        // One action is a word, an optional single argument and a semicolon, e.g. fileinto "Junk";
        // or discard;.
        actionCmdRegex = wordRegex.and(zwsRegex).and(singleArg.opt()).and(zwsRegex).and(";");
                
        RegexHelper star2 = zwsRegex.and(actionCmdRegex).star();
        actionListRegex = actionCmdRegex.and(star2);                
        actionListWrappedWS = zwsRegex.and(actionListRegex).and(zwsRegex);
        blockRegex = new RegexHelper("\\{" + actionListWrappedWS + "\\}");               
        // The full filter is if, a test or test list, then a brace block holding one or more
        // actions.
        filterRegex = new RegexHelper("if").and(wsRegex).and(totalTestCmdRegex).and(zwsRegex).and(blockRegex);

    }
}
