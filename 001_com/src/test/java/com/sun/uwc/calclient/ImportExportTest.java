/*
 * Uploads iCalendar text through the multipart import form, then checks the success flag in the
 * page and the item stored in the calendar. Exports come back as the response body, and the XML
 * export is fed into a second user's import to move an event across calendars.
 */
package com.sun.uwc.calclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.uwc.WebappTestServer.Response;

import org.junit.Test;

/** Import of an iCalendar or XML file into a calendar and export of the calendar. */
public class ImportExportTest {

    @Test
    public void importAnICalendarFileAndExportTheCalendar() throws Exception {
        Browser imre = new Browser("imre");
        Response r = imre.get("/calclient/ImportExport?calid=imre");
        assertTrue(r.body, r.body.contains("enctype=\"multipart/form-data\""));
        // The file starts with a byte-order mark, and the import must still read it.
        String ics = "\uFEFFBEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:imported-1\r\n"  // with a byte-order mark
            + "DTSTART:20050405T140000Z\r\nDTEND:20050405T150000Z\r\nSUMMARY:Imported party\r\n"
            + "END:VEVENT\r\nEND:VCALENDAR\r\n";
        r = imre.upload("/calclient/ImportExport", "importFile", ics, "ImportExport.Action=Import");
        assertTrue(r.body, r.body.contains("name=\"ImportExport.importSuccess\" value=\"true\""));
        assertEquals("Imported party", Browser.items("imre", 1, "Imported party")[0].getSummary());
        imre.get("/calclient/ImportExport?calid=imre");
        // Text that is not a calendar is refused with a message on the page.
        r = imre.upload("/calclient/ImportExport", "importFile", "plain text\r\n", "ImportExport.Action=Import");
        assertTrue(r.body, r.body.contains("The file could not be imported."));

        imre.get("/calclient/ImportExport?calid=imre");
        r = imre.submit("/calclient/ImportExport", "ImportExport.Action=Export", "ImportExport.exportFormat", "calendar");
        assertEquals(200, r.status);
        // The export ends its lines with a bare newline, although the import used CRLF.
        assertTrue(r.body, r.body.startsWith("BEGIN:VCALENDAR\n"));
        assertTrue(r.body, r.body.contains("UID:imported-1\n"));
    }

    @Test
    public void aCalendarExportedAsXmlImportsIntoAnotherCalendar() throws Exception {
        Browser xavier = new Browser("xavier");
        xavier.get("/calclient/ImportExport?calid=xavier");
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:xml-1\r\n"
            + "DTSTART:20050406T140000Z\r\nDTEND:20050406T150000Z\r\nSUMMARY:Exported as XML\r\n"
            + "END:VEVENT\r\nEND:VCALENDAR\r\n";
        xavier.upload("/calclient/ImportExport", "importFile", ics, "ImportExport.Action=Import");
        xavier.get("/calclient/ImportExport?calid=xavier");
        Response r = xavier.submit("/calclient/ImportExport", "ImportExport.Action=Export",
            "ImportExport.exportFormat", "xml");
        assertTrue(r.body, r.body.startsWith("<") && r.body.contains("Exported as XML"));

        Browser yola = new Browser("yola");
        yola.get("/calclient/ImportExport?calid=yola");
        // The XML body from the export is uploaded as it is, with importFormat telling the form
        // how to read it.
        r = yola.upload("/calclient/ImportExport", "importFile", r.body, "ImportExport.Action=Import",
            "ImportExport.importFormat", "xml");
        assertTrue(r.body, r.body.contains("name=\"ImportExport.importSuccess\" value=\"true\""));
        assertEquals("Exported as XML", Browser.items("yola", 1, "Exported as XML")[0].getSummary());
    }
}
