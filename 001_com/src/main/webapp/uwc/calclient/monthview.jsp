<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/MonthView: the month of a calendar, the mini calendar, the tasks of the month and
     quick add of an event. An event is deleted by MonthViewSubmit with action "deleteEvent". --%>
<jato:useViewBean className="com.sun.uwc.calclient.MonthViewViewBean">
<% ContainerViewBase monthView = (ContainerViewBase) pageContext.getAttribute("MonthView");
   boolean printable = false, anon = false; %>
<html>
<head><title>Month</title>
<%@ include file="calscript.jspf" %>
<script type="text/javascript">
function handleDeleteEvent(calid, uid, recurring, rid) {
    if (confirm("Delete the event?")) {
        submitWith("MonthView.MonthViewSubmit", {"MonthView.action": "deleteEvent", "MonthView.eventCalid": calid,
            "MonthView.eventUid": uid, "MonthView.recurring": recurring == "true" ? "T" : "F", "MonthView.eventRid": rid,
            "MonthView.modifier": deleteModifier(recurring)});
    }
}
</script>
</head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/MonthView">
<jato:containerView name="ApplnBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="EventsSearchBar" id="calSearchBar"><%@ include file="searchbar.jspf" %></jato:containerView>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<jato:content name="ShowAnonAccessURL"><p>Address for others to view this calendar: <jato:text name="anonUrl"/></p></jato:content>
<table><tr><td valign="top">
<jato:containerView name="CalQuickNavigation" id="calQuickNav"><%@ include file="quicknav.jspf" %></jato:containerView>
<%@ include file="monthview.jspf" %>
<jato:containerView name="QuickAdd" id="calQuickAdd"><%@ include file="quickadd.jspf" %></jato:containerView>
</td><td valign="top">
<jato:containerView name="MiniCal" id="miniCal"><%@ include file="minical.jspf" %></jato:containerView>
<jato:containerView name="TasksPane" id="tasksPane"><%@ include file="taskspane.jspf" %></jato:containerView>
</td></tr></table>
<%= hidden(monthView, "eventCalid") %><%= hidden(monthView, "eventUid") %><%= hidden(monthView, "eventRid") %>
<%= hidden(monthView, "recurring") %><%= hidden(monthView, "modifier") %><%= hidden(monthView, "action") %>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
