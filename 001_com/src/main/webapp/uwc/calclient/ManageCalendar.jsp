<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/ManageCalendar: the user's calendars and calendar groups; new calendar, new group
     and subscribing open pop-ups; a subscribed calendar is unsubscribed by Action with hiddenAction
     "unsubscribe" and its id in hiddenCalInfo. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ManageCalendarViewBean">
<% ContainerViewBase manageCalendar = (ContainerViewBase) pageContext.getAttribute("ManageCalendar");
   boolean printable = false; %>
<html>
<head><title>Manage Calendars</title>
<%@ include file="calscript.jspf" %>
<script type="text/javascript">
function handleUnsubscribe(calid) {
    if (confirm("Unsubscribe from " + calid + "?")) {
        submitWith("ManageCalendar.Action", {"ManageCalendar.hiddenAction": "unsubscribe", "ManageCalendar.hiddenCalInfo": calid});
    }
}
</script>
</head>
<body>
<jato:containerView name="mastHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/ManageCalendar">
<jato:containerView name="CalApplBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<p><a href="<%= request.getContextPath() %>/calclient/<jato:getFieldValue name="lastview"/><jato:getFieldValue name="viewurl"/>">Back to the calendar</a> |
<a href="javascript:void(0)" onclick="openWin('<%= request.getContextPath() %>/calclient/NewCalendar')">New Calendar</a> |
<a href="javascript:void(0)" onclick="openWin('<%= request.getContextPath() %>/calclient/SearchCalendar?searchMode=subscribe')">Subscribe to Calendars</a> |
<a href="javascript:void(0)" onclick="openWin('<%= request.getContextPath() %>/calclient/EditCalGroup')">New Calendar Group</a></p>
<%@ include file="managecalendar.jspf" %>
<%= hidden(manageCalendar, "hiddenAction") %><%= hidden(manageCalendar, "hiddenCalInfo") %><%= hidden(manageCalendar, "CurrentCal") %>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
