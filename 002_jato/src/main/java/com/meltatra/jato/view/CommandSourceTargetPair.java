package com.meltatra.jato.view;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

//----------------------------------------------------------------------------
//
/**
 *
 * The <code>CommandSourceTargetPair</code> class is used by the
 * <code>CommandFieldDescriptor</code> to specify field transfers between classes
 * of given type at specified paths.
 *
 * @see com.meltatra.jato.view.CommandFieldDescriptor
 */
public class CommandSourceTargetPair
{
    /**
     * SQL_WHERE_TYPE and USER_SESSION_OBJECT_TYPE are aliases, so the only valid values are 1
     * through 5.
     */
    public static final int SQL_OBJECT_TYPE = 1;
    public static final int SQL_WHERE_TYPE = SQL_OBJECT_TYPE;
    public static final int MODEL_FIELD_TYPE = 2;
    public static final int DISPLAY_FIELD_TYPE = 3;
    public static final int PAGE_SESSION_TYPE = 4;
    public static final int HTTP_SESSION_TYPE = 5;
    public static final int USER_SESSION_OBJECT_TYPE = HTTP_SESSION_TYPE;


    // Error message
    protected static final String INVALID_TYPE_MSG =
        "Illegal value [{0}] supplied for {1}";

    /**
     * Name prefix for source value name/value pairs.
     */
    public static final String SOURCE_VALUE_NVP_NAME_PREFIX =
        "jato.AutoSource.";

    // class members
    private int sourceType;
    /**
     * The qualified names are kept exactly as given. The path arrays are derived from them once,
     * in the constructor.
     */
    private String qualifiedSourceName;
    private String sourcePath[];
    private String targetPath[];
    private Class sourceClass;
    private Class targetClass;
    private int targetType;
    private String qualifiedTargetName;

    //----------------------------------------------------------------
    /**
     * Constructor.

     * @param sourceType the type of the source.  One of
     * <code>SQL_OBJECT_TYPE</code> (same as <code>SQL_WHERE_TYPE</code>),
     * <code>MODEL_FIELD_TYPE</code>, <code>DISPLAY_FIELD_TYPE</code>,
     * <code>PAGE_SESSION_TYPE</code> or <code>HTTP_SESSION_TYPE</code>
     * (same as <code>USER_SESSION_OBJECT_TYPE</code>).
     *
     * @param sourceClass the type of the source.  A <code>null</code>
     * indicates that the type of <code>sourceClass</code> is unknown.
     * @param qualifiedSourceName the path to the field for the data source.
     * The qualified view name separator or "/" delimits the fields.
     * @param targetType the type of the target.  See sourceType above for
     * supported values.
     * @param targetClass the type of the target.  A <code>null</code>
     *  indicates that the type of <code>targetClass</code> is unknown.
     * @param qualifiedTargetName the path to the field for the data target.
     * The qualified view name separator or "/" delimits the fields.
     *
     * @exception IllegalArgumentException if sourceType or targetType is invalid.
     */
    //----------------------------------------------------------------
    public CommandSourceTargetPair(
                int sourceType, Class sourceClass,
                String qualifiedSourceName,
                int targetType, Class targetClass,
                String qualifiedTargetName)
    throws IllegalArgumentException
    {
        // Both types are checked before any field is assigned. For example, a sourceType of 7
        // gives "Illegal value [7] supplied for sourceType".
        if (!checkType(sourceType))
        {
            Object substArgs[] = new Object[2];
            substArgs[0] = Integer.valueOf(sourceType);
            substArgs[1] = "sourceType";
            String msg = MessageFormat.format(
                            INVALID_TYPE_MSG,
                            substArgs);
            throw new IllegalArgumentException(msg);
        }

        if (!checkType(targetType))
        {
            Object substArgs[] = new Object[2];
            substArgs[0] = Integer.valueOf(targetType);
            substArgs[1] = "targetType";
            String msg = MessageFormat.format(
                            INVALID_TYPE_MSG,
                            substArgs);
            throw new IllegalArgumentException(msg);
        }


        this.sourceType = sourceType;
        this.targetType = targetType;

        this.qualifiedSourceName = qualifiedSourceName;
        this.qualifiedTargetName = qualifiedTargetName;

        this.sourceClass = sourceClass;
        this.targetClass = targetClass;

        // Both qualified names must be non-null, because StringTokenizer throws
        // NullPointerException on a null string.
        this.sourcePath = parsePath( qualifiedSourceName);
        this.targetPath = parsePath( qualifiedTargetName);

    }

    //---------------------------------------------------------------------------
    /**
     * Parse the input String using the delimiters defined in <code>ViewBase</code>
     * return an array of the strings.  The first element represents the first
     * field in the path while the last represents the destination field (leaf).
     *
     * @param field the fully qualified field for parsing
     *
     * @return the parsed list of fields.  The terminal node is the last field.
     */
    //---------------------------------------------------------------------------
    private String[] parsePath(String field)
    {
        // Every character of the separator and "/" acts as a delimiter. Consecutive delimiters
        // yield no empty tokens, e.g. "/a//b/" gives {"a", "b"}. An empty or delimiter-only name
        // gives a zero-length array.
        String delims = ViewBase.getQualifiedViewNameSeparator() + "/";
        StringTokenizer tokens;
        List tl= new ArrayList();

        // tokenize the string
        tokens = new StringTokenizer( field, delims);
        // convert the token stream to an array.  Note that punctuation
        // is not delivered via the tokenizer
        while (tokens.hasMoreTokens())
            tl.add(tokens.nextToken().trim());

        // Tokens are trimmed, so "a / b" gives {"a", "b"}. A token of only spaces, between
        // non-whitespace delimiters, becomes "".
        return (String[])tl.toArray(new String[0]);
    }

    //---------------------------------------------------------------------------
    /**
     * Used to sanity check inserted type.
     *
     * @param type the type to check
     * @return true if the type is one of the supported types
     */
    //---------------------------------------------------------------------------
    protected boolean checkType(int type)
    {
        // Only one name of each aliased pair can appear as a case label. Adding SQL_OBJECT_TYPE or
        // HTTP_SESSION_TYPE here would be a duplicate case and fail to compile.
        switch (type)
        {
            case SQL_WHERE_TYPE:
                // this is the same as SQL_OBJECT_TYPE
            case MODEL_FIELD_TYPE:
            case DISPLAY_FIELD_TYPE:
            case PAGE_SESSION_TYPE:
            case USER_SESSION_OBJECT_TYPE:
                return true;
            default:
                return false;
        }
    }

    //---------------------------------------------------------------------------
    /** Get the source type.  One of the type constants of this class.
     */
    //---------------------------------------------------------------------------
    public int getSourceType()
    {
        return sourceType;
    }

    //---------------------------------------------------------------------------
    /** Get the target type.  One of the type constants of this class.
     */
    //---------------------------------------------------------------------------
    public int getTargetType()
    {
        return targetType;
    }

    //---------------------------------------------------------------------------
    /** Return the fully qualified source name.
     */
    //---------------------------------------------------------------------------
    public String getQualifiedSourceName()
    {
        return qualifiedSourceName;
    }

    //---------------------------------------------------------------------------
    /** Return the fully qualified target name.
     */
    //---------------------------------------------------------------------------
    public String getQualifiedTargetName()
    {
        return qualifiedTargetName;
    }

    //---------------------------------------------------------------------------
    /** Get the source path (broken out name).
     *
     * @return the broken out source path
     */
    //---------------------------------------------------------------------------
    public String[] getSourcePath()
    {
        // The internal array is returned, so changes to its elements are seen by every caller.
        return sourcePath;
    }

    //---------------------------------------------------------------------------
    /** Get the target path (broken out name).
     *
     * @return the broken out target path
     */
    //---------------------------------------------------------------------------
    public String[] getTargetPath()
    {
        return targetPath;
    }


    //---------------------------------------------------------------------------
    /** Get the source <code>Class</code> object.
     * <p>
     * Returns null if type is unknown.
     *
     * @return the source class
     */
    //---------------------------------------------------------------------------
    public Class getSourceClass()
    {
        return sourceClass;
    }

    //---------------------------------------------------------------------------
    /** Get the target <code>Class</code> object.
     * <p>
     * Returns null if type is unknown.
     *
     * @return the target class
     */
    //---------------------------------------------------------------------------
    public Class getTargetClass()
    {
        return targetClass;
    }


}
