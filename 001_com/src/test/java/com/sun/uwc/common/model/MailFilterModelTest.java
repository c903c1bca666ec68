/*
 * Round-trips mail filters through their Sieve form. A filter is added to one model, the account
 * script is generated, and a second model parses that script back into filter records. One test
 * builds conditions through the form-row model and reads them back through it in edit mode, so
 * each row's header, match type and value must survive. The other checks that a filter on all
 * incoming mail with a time window comes back as a timed filter with its dates and hours.
 */
package com.sun.uwc.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sieve filters written by the filter models and read back as the filter list loads them.
 */
public class MailFilterModelTest {

    private static FilterRecord[] writeAndRead(FilterRecord filter) {
        // genAccSieve must run before getAccSieve. A separate model does the reading, so only the
        // script text links writing and reading.
        MailFilterModel model = new MailFilterModel();
        model.addFilter(filter);
        model.genAccSieve();
        MailFilterModel loaded = new MailFilterModel();
        // The generated text is split on "::" into the pieces loadFilterList takes.
        loaded.loadFilterList(model.getAccSieve().split("::"));
        return loaded.getFilterList();
    }

    @Test
    public void conditionRowsAndActionsAreWrittenAndReadBack() throws Exception {
        // The rows cover a match on bracketed text and a negated match on a value with a
        // backslash, which a Sieve string must escape. They also cover a numeric size comparison.
        String[][] rows = {
            { FilterConstants.HEADERTYPE_SUBJECT, FilterConstants.MATCHTYPE_BEGINS_WITH, "[list]" },
            { FilterConstants.HEADERTYPE_SENDER, FilterConstants.MATCHTYPE_IS_NOT, "dom\\bob" },
            { FilterConstants.HEADERTYPE_MESSAGE_SIZE, FilterConstants.MATCHTYPE_GREATER_THAN, "100" } };
        FilterConditionListModel form = new FilterConditionListModel();
        for (int i = 0; i < rows.length; i++) {
            // appendRow adds a new current row, so the three setValue calls fill that row.
            form.appendRow();
            form.setValue(FilterConditionListModel.FIELD_HEADER_TYPE, rows[i][0]);
            form.setValue(FilterConditionListModel.FIELD_MATCH_TYPE, rows[i][1]);
            form.setValue(FilterConditionListModel.FIELD_HEADER_VALUE, rows[i][2]);
        }
        FilterCondition[] conditions = (FilterCondition[])
            form.createFilterConditionArray(null).toArray(new FilterCondition[0]);
        // The third argument, false, makes the conditions alternatives rather than all required;
        // isAnd is checked against it after reading.
        FilterRecord filter = new FilterRecord("lists", "1", false, conditions, new FilterAction[] {
            new FilterAction("fileinto", "Lists"), new FilterAction("stop", null) }, null);

        FilterRecord[] read = writeAndRead(filter);

        assertEquals(1, read.length);
        assertEquals("lists", read[0].getName());
        assertEquals(false, read[0].isAnd());
        assertEquals("fileinto \"Lists\";", read[0].getActionList()[0].toSieve());
        assertEquals("stop;", read[0].getActionList()[1].toSieve());
        FilterConditionListModel edit = new FilterConditionListModel();
        edit.setFilterCondition(read[0].getConditionList());
        // The retrieve-edit operation fills rows from the conditions set just before. next() then
        // moves to each row in turn, in the written order.
        edit.execute(new MailFilterModelExecutionContext(
            MailFilterModelExecutionContext.OPERATION_RETRIEVE_EDIT));
        assertEquals(rows.length, edit.getNumRows());
        for (int i = 0; i < rows.length; i++) {
            edit.next();
            assertEquals(rows[i][0], edit.getValue(FilterConditionListModel.FIELD_HEADER_TYPE));
            assertEquals(rows[i][1], edit.getValue(FilterConditionListModel.FIELD_MATCH_TYPE));
            assertEquals(rows[i][2], edit.getValue(FilterConditionListModel.FIELD_HEADER_VALUE));
        }
    }

    @Test
    public void timedFilterOnAllMailKeepsItsDateRangeAndHours() {
        // A filter on all incoming mail has the all-true condition, and its type is set separately
        // just below.
        FilterRecord filter = new FilterRecord("away", "2", true,
            new FilterCondition[] { FilterCondition.getAllTrueCondition() },
            new FilterAction[] { new FilterAction("discard", null) }, null);
        filter.setType(FilterRecord.ALL_INCOMING_MESG);
        // Dates are year/month/day and times hour/minute, all as strings, and the read-back must
        // give exactly the same text.
        TimedFilter timed = new TimedFilter(filter,
            new DateContainer("2005/03/01", "2005/03/31", "08/00", "17/30"), null);

        FilterRecord[] read = writeAndRead(timed);

        assertTrue(read[0] instanceof TimedFilter);
        // Read back, the record's type gains a TIMED_ prefix, while its condition keeps the plain
        // type.
        assertEquals("TIMED_ALL_INCOMING_MESG", read[0].getType());
        assertEquals(FilterRecord.ALL_INCOMING_MESG, read[0].getConditionList()[0].getType());
        DateContainer duration = ((TimedFilter) read[0]).getDuration();
        assertEquals("2005/03/01", duration.getStartDate());
        assertEquals("2005/03/31", duration.getEndDate());
        assertEquals("08/00", duration.getStartTime());
        assertEquals("17/30", duration.getEndTime());
    }
}
