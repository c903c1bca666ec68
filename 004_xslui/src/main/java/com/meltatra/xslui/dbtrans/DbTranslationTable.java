package com.meltatra.xslui.dbtrans;

import java.io.File;
import java.util.Hashtable;

/**
 * Keeps one DbTranslation per directory of xlate templates, so that the templates are read once
 * for all users.
 */
public class DbTranslationTable {

    private static DbTranslationTable _instance = new DbTranslationTable();

    /** DbTranslation by absolute path of its template directory */
    private Hashtable _translations = new Hashtable();

    private DbTranslationTable() {
    }

    public static DbTranslationTable getInstance() {
        return _instance;
    }

    /**
     * Returns the translation built from the templates in xlateDir, reading them on first use.
     *
     * @exception DbTransException if the templates can't be read
     */
    public synchronized DbTranslation getDbTransObj(File xlateDir) throws DbTransException {
        String key = xlateDir.getAbsolutePath();
        DbTranslation translation = (DbTranslation) _translations.get(key);
        if (translation == null) {
            translation = new DbTranslation(xlateDir);
            _translations.put(key, translation);
        }
        return translation;
    }
}
