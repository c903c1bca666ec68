/*
 * Carries an address book failure as a numeric reason code, a details string and an optional extra
 * string, and converts it to and from a DOM element. Every constructor looks up its message text
 * in the shared table by reason, using UNKNOWN_REASON's text for an index outside the table. It
 * stores the reason itself only if that reason lies within 0 to LAST_ERROR. exceptionToElement and
 * elementToException together let an exception cross an XML boundary, keeping only the reason and
 * the details.
 */
package com.meltatra.iabs.iabsapi;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PStoreException extends Exception {

    public static final int NO_ERROR = 0;
    public static final int CANT_OPEN_PS = 1;
    public static final int INVALID_ENTRY = 2;
    public static final int INVALID_XML = 3;
    public static final int NO_SUCH_ENTRYID = 4;
    public static final int INVALID_FILTER = 5;
    public static final int INVALID_PARAMETER = 6;
    public static final int TOO_MANY_PSEARCH = 7;
    public static final int DB_ERROR = 8;
    public static final int XML_ERROR = 9;
    public static final int REMOTE_BOOK_NOT_ALLOWED = 10;
    public static final int LOOP_DETECTED = 11;
    public static final int NOT_A_GROUP = 12;
    public static final int CANT_ADD_MEMBER_TO_ITSELF = 13;
    public static final int WILDCARD_NOT_ALLOWED = 14;
    public static final int NOT_ON_PAGE_BOUNDARY = 15;
    public static final int NO_WRITE = 16;
    public static final int QUOTA_EXCEEDED = 17;
    public static final int QUOTA_WARNING = 18;
    public static final int DUPLICATE_ENTRY = 19;
    public static final int UNKNOWN_REASON = 20;
    public static final int CLIENT_TIMEOUT = 21;
    public static final int INVALID_EMAIL_ADDRESS = 22;
    public static final int DEFAULT_PSROOT_ERROR = 23;
    public static final int NO_WABP_VERSION = 25;
    public static final int XML_NOT_IN_ORDER = 26;
    public static final int ENTRYID_ALREADY_EXISTS = 27;
    public static final int MISSING_PARAMETER = 28;

    /**
     * This bounds the stored reason code, while the message lookup is bounded by the table length.
     */
    private static final int LAST_ERROR = 28;

    public static final String ELT_PSTOREEXCEPTION = "PStoreException";

    public static final String ATTR_REASON = "reason";
    public static final String ATTR_DETAILS = "details";

    /**
     * Always one of the bounded codes, because each constructor replaces an out-of-range value
     * with UNKNOWN_REASON.
     */
    private int _reason;
    /**
     * Both strings start empty, and the constructors replace them only with non-null arguments, so
     * getDetails and getExtraDetails never return null.
     */
    private String _details = "";
    private String _extra = "";

    /**
     * Indexed by reason code, so the order must match the constants 0 to 28. A new code needs its
     * text here at the same index; 24 has no constant.
     */
    static String[] _messageTable = {
        " Success", " Can't open Personal Store", " Invalid entry", " Invalid XML",
        " No such entryID", " The filter provided is invalid",
        " The parameter provided is invalid", " Too many opened paged searches",
        " Database error", " Error creating or manipulating XML document",
        "The operation takes only local books as parameters",
        "addGroupMember op. failed because of a loop in the group structure",
        "The entry is not a group", "A group/book cant be added as a member of itself",
        "Wilcard search not allowed on this book", "First entry not on a page boundary",
        "No write operation allowed on this book", "Quota exceeded", " Quota warning",
        " Entry already exist", " Unknown reason", " Client timeout exeeded",
        " Invalid email address", "Unable to get default psRoot", " Unknown reason",
        " No WABP version", " XML is not in the order of the translation template",
        " Entry ID already exists", " Missing parameter"
    };

    public PStoreException(int reason) {
        // For reason 99 the message is table entry 20, " Unknown reason", and the stored reason
        // becomes 20; for 24, which has a table entry but no constant, both the message index and
        // the stored reason stay 24.
        super(_messageTable[reason >= 0 && reason < _messageTable.length ? reason : UNKNOWN_REASON]);
        if (reason >= 0 && reason <= LAST_ERROR) {
            _reason = reason;
        } else {
            _reason = UNKNOWN_REASON;
        }

    }

    public PStoreException(int reason, String details) {
        // The message appends the details after " : ", while getDetails returns the details alone,
        // without the table text.
        super(_messageTable[reason >= 0 && reason < _messageTable.length ? reason : UNKNOWN_REASON] + " : "
            + details);
        if (reason >= 0 && reason <= LAST_ERROR) {
            _reason = reason;
        } else {
            _reason = UNKNOWN_REASON;
        }
        if (details != null) {
            _details = details;
        }

    }

    public PStoreException(int reason, String details, String extra) {
        super(_messageTable[reason >= 0 && reason < _messageTable.length ? reason : UNKNOWN_REASON] + " : "
            + details);
        if (reason >= 0 && reason <= LAST_ERROR) {
            _reason = reason;
        } else {
            _reason = UNKNOWN_REASON;
        }
        if (details != null) {
            _details = details;
        }
        if (extra != null) {
            _extra = extra;
        }

    }

    /**
     * Returns the message text of a reason code, as the constructors use it.
     */
    public static String getDetailsForReason(int reason) {
        // Applies the same table bound as the constructors, so -1 or 50 yields the text at index
        // 20.
        return _messageTable[reason >= 0 && reason < _messageTable.length ? reason : UNKNOWN_REASON];
    }

    public int getReason() {
        return _reason;
    }

    public String getDetails() {
        return _details;
    }

    public String getExtraDetails() {
        return _extra;
    }

    public static Element exceptionToElement(PStoreException e, Document domDocument) {

        Element elem = domDocument.createElement(ELT_PSTOREEXCEPTION);
        // Only the reason and the details are written, and the extra string is left out, so a
        // round trip through elementToException yields an exception whose getExtraDetails is
        // empty.
        elem.setAttribute(ATTR_REASON, Integer.toString(e.getReason()));
        elem.setAttribute(ATTR_DETAILS, e.getDetails());
        return elem;
    }

    public static PStoreException elementToException(Element elem) {
        String details = null;
        String reasonStr = null;
        int reason = PStoreException.UNKNOWN_REASON;
        details = "no details";

        // A different tag name yields null rather than an exception, so callers must check the
        // result before throwing it.
        if (!ELT_PSTOREEXCEPTION.equals(elem.getTagName())) {
            return null;
        }
        details = elem.getAttribute(ATTR_DETAILS);
        // Under DOM, a missing attribute reads as the empty string, which parseInt rejects; the
        // reason then stays UNKNOWN_REASON, and "Illegal reason: " is put in front of the details.
        reasonStr = elem.getAttribute(ATTR_REASON);
        try {
            reason = Integer.parseInt(reasonStr);
        } catch (NumberFormatException e) {
            details = "Illegal reason: " + reasonStr + details;
        }
        // Goes through the two-argument constructor, so a well-formed number outside the codes,
        // such as 40, is also stored as UNKNOWN_REASON.
        return new PStoreException(reason, details);

    }

}
