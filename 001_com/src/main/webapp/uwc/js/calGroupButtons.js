// The buttons frame of EditCalGroup: presses Save of the form in the pop-up's first frame
// (EditCalGroupData) with the submit type (Save or Delete); the form's first button of that name
// is Add, the second Save.
function submitCalGroup(submitType) {
    var form = parent.frames[0].document.forms[0];
    form.elements["submitType"].value = submitType;
    form.elements["EditCalGroupData.Save"][1].click();
}
