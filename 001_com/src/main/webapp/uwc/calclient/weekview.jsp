<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/WeekView: the week of a calendar, the mini calendar, the tasks of the week and
     quick add of an event. An event is deleted by WeekViewSubmit with action "deleteEvent". --%>
<jato:useViewBean className="com.sun.uwc.calclient.WeekViewViewBean">
<% ContainerViewBase weekView = (ContainerViewBase) pageContext.getAttribute("WeekView");
   boolean printable = false, anon = false; %>
<html>
<head><title>Week</title>
<%@ include file="calscript.jspf" %>
<script type="text/javascript">
function handleDeleteEvent(calid, uid, recurring, rid) {
    if (confirm("Delete the event?")) {
        submitWith("WeekView.WeekViewSubmit", {"WeekView.action": "deleteEvent", "WeekView.eventCalid": calid,
            "WeekView.eventUid": uid, "WeekView.recurring": recurring, "WeekView.eventRid": rid,
            "WeekView.modifier": deleteModifier(recurring)});
    }
}
</script>
</head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/WeekView">
<jato:containerView name="ApplnBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="CalSearchBar" id="calSearchBar"><%@ include file="searchbar.jspf" %></jato:containerView>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<jato:content name="ShowAnonAccessURL"><p>Address for others to view this calendar: <jato:text name="anonUrl"/></p></jato:content>
<table><tr><td valign="top">
<jato:containerView name="CalQuickNavBar" id="calQuickNav"><%@ include file="quicknav.jspf" %></jato:containerView>
<%@ include file="weekview.jspf" %>
<jato:containerView name="QuickAdd" id="calQuickAdd"><%@ include file="quickadd.jspf" %></jato:containerView>
</td><td valign="top">
<jato:containerView name="MiniCal" id="miniCal"><%@ include file="minical.jspf" %></jato:containerView>
<jato:containerView name="TasksPane" id="tasksPane"><%@ include file="taskspane.jspf" %></jato:containerView>
</td></tr></table>
<%= hidden(weekView, "eventCalid") %><%= hidden(weekView, "eventUid") %><%= hidden(weekView, "eventRid") %>
<%= hidden(weekView, "recurring") %><%= hidden(weekView, "modifier") %><%= hidden(weekView, "action") %>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
