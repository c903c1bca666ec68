/*
 * Checked exception that pairs an integer reason code with a message taken from a fixed table.
 * Each constructor maps the code to a table entry, uses entry 0 when the code is out of range, and
 * stores the same normalized code for getReason.
 */
package com.meltatra.xslui.dbtrans;

public class DbTransException extends Exception {
   /**
    * Normalized reason code, always within 0..LAST_ERROR, because both constructors replace
    * out-of-range input with UNKNOWN_REASON.
    */
   private int _reason;

   public static final int UNKNOWN_REASON                = 0;
   public static final int CANT_READ_XLATE_FILE          = 1;
   public static final int IMPROPER_FORMAT_IN_XLATE      = 2;
   public static final int DOM_ERROR                     = 3;
   public static final int DB_XML_ERROR                  = 4;
   public static final int DB_READ_FORMAT_ERROR          = 5;
   public static final int DB_READ_ERROR                 = 6;
   public static final int DB_TYPE_ERROR                 = 7;
   public static final int NO_FIELD_MATCH                = 8;
   public static final int TOO_MANY_CONSTANT_ATTR        = 9;
   public static final int INVALID_PARAMETER             = 10;
   public static final int XML_NOT_IN_ORDER              = 11;

   // If you add an error be sure to update this value !!!
   private static final int LAST_ERROR                  = 11;

   /**
    * Indexed directly by reason code, so entries must stay in the order of the constants 0 through
    * 11 and the array must hold at least LAST_ERROR + 1 entries, or a valid code reads the wrong
    * message or throws ArrayIndexOutOfBoundsException.
    */
   static String[] _messageTable = {
      "Unknown reason.",
      "Cannot read Translation File.",                   // CANT_READ_XLATE_FILE
      "Improper format in Translation File.",            // IMPROPER_FORMAT_IN_XLATE
      "DOM or XPathTool error processing xlate table.",  // DOM_ERROR
      "Improper XML format in DB field.",                // DB_XML_ERROR
      "Invalid DbRead class name.",                      // DB_READ_FORMAT_ERROR
      "Error instantiating DbRead class.",               // DB_READ_ERROR
      "Attempted DB read from incorrect Object type.",   // DB_TYPE_ERROR
      "No field matched dictionnary.",
      "Too many constant attributes in xlate doc.",
      "Invalid parameter.",
      "XML is not in the order of the translation template."   // XML_NOT_IN_ORDER
   };

   public DbTransException (int reason,String message) {
      // A code outside 0..LAST_ERROR, such as -1 or 12, falls back to entry 0 and UNKNOWN_REASON;
      // reason 10 gives "Invalid parameter. : " plus the detail.
      super(_messageTable[(reason >= 0 && reason <= LAST_ERROR)?reason:0] + " : " + message);

      // Repeats the range test from the super call, because Java requires super to come first and
      // its result cannot be saved beforehand.
      if (reason >= 0 && reason <= LAST_ERROR) {
         _reason = reason;
      } else {
         _reason = UNKNOWN_REASON;
      }
   }

   public DbTransException (int reason) {
      // Same lookup as the two-argument form but without the separator or detail text, so reason 3
      // gives only the DOM error message.
      super(_messageTable[(reason >= 0 && reason <= LAST_ERROR)?reason:0]);

      if (reason >= 0 && reason <= LAST_ERROR) {
         _reason = reason;
      } else {
         _reason = UNKNOWN_REASON;
      }
   }

   public int getReason() {
      return _reason;
   }

}
