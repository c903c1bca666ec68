<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/CalendarPreferences: the calendar options: default view and item type, the invitations
     shown, day and week layout, time zone, completed tasks, default reminder and notification. --%>
<jato:useViewBean className="com.sun.uwc.CalendarPreferencesViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("CalendarPreferences"); %>
<html>
<head><title>Calendar Options</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<h1>Calendar Options</h1>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="/base/CalendarPreferences">
<table>
<tr><td>Default view</td><td><uwc:comboBox name="defaultCalView"/></td></tr>
<tr><td>Show first</td><td><uwc:comboBox name="defaultCompType"/></td></tr>
<tr><td>Invitations shown</td><td><%= checkBox(bean, "AcceptedStatusFilter") %> accepted
<%= checkBox(bean, "TentativeStatusFilter") %> tentative <%= checkBox(bean, "DeclinedStatusFilter") %> declined
<%= checkBox(bean, "NoResponseStatusFilter") %> not answered</td></tr>
<tr><td>Day</td><td>from <uwc:comboBox name="startHour"/> to <uwc:comboBox name="endHour"/>,
in steps of <uwc:comboBox name="splitDay"/> <%= checkBox(bean, "timeScale") %> show the time scale</td></tr>
<tr><td>Week starts on</td><td><uwc:comboBox name="firstDay"/></td></tr>
<tr><td>Weekend</td><td><%= checkBox(bean, "weekendSun") %> Sun <%= checkBox(bean, "weekendMon") %> Mon
<%= checkBox(bean, "weekendTue") %> Tue <%= checkBox(bean, "weekendWed") %> Wed <%= checkBox(bean, "weekendThur") %> Thu
<%= checkBox(bean, "weekendFri") %> Fri <%= checkBox(bean, "weekendSat") %> Sat
<%= checkBox(bean, "noDisplayWeekend") %> do not show the weekend</td></tr>
<tr><td>Time zone</td><td><%= checkBox(bean, "useCalZone") %> use the calendar's time zone</td></tr>
<tr><td>Tasks</td><td><%= checkBox(bean, "showCompletedTasks") %> show completed tasks</td></tr>
<tr><td>Reminder</td><td><%= checkBox(bean, "sendReminder") %> send an e-mail reminder to
<jato:textField name="reminderEmail" size="30"/> <jato:textField name="reminderTime" size="3"/>
<uwc:comboBox name="reminderHour"/> before</td></tr>
<tr><td>Notification</td><td><%= checkBox(bean, "sendNotification") %> notify of invitations at
<jato:textField name="notifyEmail" size="30"/></td></tr>
</table>
<p><%= button(bean, "Save", "Save") %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
