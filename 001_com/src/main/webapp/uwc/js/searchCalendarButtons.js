// The buttons frame of SearchCalendar: presses Save of the search in the pop-up's first frame
// with the submit type (search or subscribe), opens the chosen calendars in the calendar view, or
// hands them to the calendar group form that opened the search.
function submitSearch(submitType) {
    var form = parent.frames[0].document.forms[0];
    form.elements["submitType"].value = submitType;
    form.elements["SearchCalendarData.Save"].click();
}

// the ids of the chosen calendars joined by ';'
function chosenCalendars() {
    var form = parent.frames[0].document.forms[0];
    var calids = "";
    for (var i = 0; i < form.elements.length; i++) {
        var box = form.elements[i];
        if (box.type == "checkbox" && box.checked) {
            var calid = form.elements[box.name.replace(/SelectCalendar$/, "CalID")].value;
            calids += (calids == "" ? "" : ";") + calid;
        }
    }
    return calids;
}

function viewCalendars() {
    var calids = chosenCalendars();
    if (calids != "") {
        parent.opener.location.href = parent.frames[0].location.href.replace(/SearchCalendarData.*$/,
            "DayView?calid=" + encodeURIComponent(calids));
        parent.close();
    }
}

function addToCalendarGroup() {
    var form = parent.opener.document.forms[0];
    form.elements["SelectedCalendars"].value = chosenCalendars();
    form.elements["submitType"].value = "SearchForCalendar";
    form.elements["EditCalGroupData.Save"][1].click();
    parent.close();
}
