<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/ViewTaskData: a task's details. With the permissions the ViewTask pop-up passes,
     Action carries ActionType CompleteTask (edit) or Delete (delete), and Edit opens the task's
     form. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ViewTaskDataViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("ViewTaskData"); %>
<html>
<head><title><jato:text name="Title"/></title></head>
<body>
<h1><jato:text name="Title"/></h1>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<table>
<tr><td>Calendar</td><td><jato:text name="CalName"/></td></tr>
<tr><td>Owner</td><td><jato:text name="OwnerName"/></td></tr>
<tr><td>Due</td><td><jato:text name="DueDate"/></td></tr>
<tr><td>Status</td><td><jato:text name="Status"/></td></tr>
<tr><td>Priority</td><td><jato:text name="Priority"/></td></tr>
<tr><td>Category</td><td><jato:text name="Category"/></td></tr>
<tr><td>Privacy</td><td><jato:text name="Privacy"/></td></tr>
<tr><td>Location</td><td><jato:text name="Location"/></td></tr>
<tr><td>Notes</td><td><jato:text name="Notes"/></td></tr>
<tr><td>Repeats</td><td><jato:text name="Frequency"/></td></tr>
<tr><td>Reminder</td><td><jato:content name="NoReminder">None</jato:content>
<jato:content name="HasReminder">to <jato:text name="Email"/> <jato:text name="DueSpan"/> before: <jato:text name="Message"/></jato:content></td></tr>
</table>
<form method="post" action="/calclient/ViewTaskData">
<%= hidden(bean, "TimeZone") %><%= hidden(bean, "TaskUID") %><%= hidden(bean, "TaskRID") %><%= hidden(bean, "CalID") %>
<%= hidden(bean, "StatusValue") %><%= hidden(bean, "isOrganizer") %>
<input type="hidden" name="ViewTaskData.ActionType" value="CompleteTask">
<p>Apply to <input type="radio" name="RecurrenceModifier" value="ThisInstanceOnly" checked> this occurrence
<input type="radio" name="RecurrenceModifier" value="ThisAndAll"> all occurrences</p>
<p><% if ("true".equals(request.getParameter("edit"))) { %><%= button(bean, "Action", "Mark Completed") %>
<a href="<%= attr("../calclient/EditTaskData?delete=" + request.getParameter("delete") + "&calid=" + request.getParameter("calid")
    + "&todoUid=" + request.getParameter("todoUid") + (request.getParameter("rid") == null ? "" : "&rid=" + request.getParameter("rid"))) %>">Edit</a><% } %>
<% if ("true".equals(request.getParameter("delete"))) { %><input type="submit" name="ViewTaskData.Action" value="Delete"
  onclick="this.form.elements['ViewTaskData.ActionType'].value='Delete'"><% } %>
<input type="button" value="Close" onclick="window.parent.close()"></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
