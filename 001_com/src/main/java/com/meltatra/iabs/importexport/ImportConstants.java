package com.meltatra.iabs.importexport;

/**
 * Constants used by import/export
 */
public class ImportConstants
{

    // path to import configuration directory
    public static final String CONFIG_CONFIGPATH = "formhandler.import.configpath";

    // import/export configuration directory names
    public static final String CONFIG_IMPORTPATH = "import";

    // filename to read when a path is given, rather than a filename
    public static final String CONFIG_FILENAME = "import.properties";

    // access to info on current parsers - import
    public static final String CONFIG_IMPORT_PREFIX = "import.";

    /**
     * Apart from serving as a property key suffix, this string is the key under which
     * ImportProperties stores the parser instance in each per-format table.
     */
    public static final String CLASS_IMPORT_SUFFIX = ".class";

    // suffix for translation in context of import operations
    public static final String XLATE_IMPORT_SUFFIX = ".xlatePath";
    
    // suffix for locale encoding necessary for import common formats
    public static final String ENCOD_IMPORT_SUFFIX = ".encoding";
    
    // import/export format
    public static final String IMPORTEXPORT_FORMAT = "format";
    
    // default delimiters
    public static final int SEP_COMMA = ',';
    /**
     * Declared as int, so the delimiters hold the character codes 44 and 59 rather than chars.
     */
    public static final int SEP_SEMICOLON = ';';

    // export stuff
    public static final String CONFIG_EXPORTPATH = "export";
}
