// The buttons frame of the calendar pop-ups: presses Save of the form in the pop-up's first
// frame (NewCalendarData) with the submission type (empty for a new calendar, EditCal, DeleteCal);
// the form's first button of that name is Show time zones, the second Save.
function submitCalendar(submissionType) {
    var form = parent.frames[0].document.forms[0];
    form.elements["submissionType"].value = submissionType;
    form.elements["NewCalendarData.save"][1].click();
}
