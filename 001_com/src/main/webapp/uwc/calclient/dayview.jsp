<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/DayView: the day of a calendar, the mini calendar, the tasks of the day and quick
     add of an event. An event is deleted by Dayviewsubmit with action "deleteevent". --%>
<jato:useViewBean className="com.sun.uwc.calclient.DayViewViewBean">
<% ContainerViewBase dayView = (ContainerViewBase) pageContext.getAttribute("DayView");
   boolean printable = false; %>
<html>
<head><title>Day</title>
<%@ include file="calscript.jspf" %>
<script type="text/javascript">
function handleDeleteEvent(calid, uid, recurring, rid) {
    if (confirm("Delete the event?")) {
        submitWith("DayView.Dayviewsubmit", {"DayView.action": "deleteevent", "DayView.calid": calid,
            "DayView.eventuid": uid, "DayView.isrecurring": recurring, "DayView.eventrid": rid || "",
            "DayView.modifier": deleteModifier(recurring)});
    }
}
</script>
</head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/DayView">
<jato:containerView name="CalApplBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="CalSearchBar" id="calSearchBar"><%@ include file="searchbar.jspf" %></jato:containerView>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<jato:content name="ShowAnonAccessURL"><p>Address for others to view this calendar: <jato:text name="anonUrl"/></p></jato:content>
<table><tr><td valign="top">
<jato:containerView name="CalQuickNavigation" id="calQuickNav"><%@ include file="quicknav.jspf" %></jato:containerView>
<%@ include file="dayview.jspf" %>
<jato:containerView name="quickadd" id="calQuickAdd"><%@ include file="quickadd.jspf" %></jato:containerView>
</td><td valign="top">
<jato:containerView name="minicalendar" id="miniCal"><%@ include file="minical.jspf" %></jato:containerView>
<jato:containerView name="taskpane" id="tasksPane"><%@ include file="taskspane.jspf" %></jato:containerView>
</td></tr></table>
<%= hidden(dayView, "calid") %><%= hidden(dayView, "eventuid") %><%= hidden(dayView, "eventrid") %>
<%= hidden(dayView, "isrecurring") %><%= hidden(dayView, "modifier") %><%= hidden(dayView, "action") %>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
