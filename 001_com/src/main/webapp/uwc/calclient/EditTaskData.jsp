<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/EditTaskData: a new or an existing task with its recurrence and reminder. Action
     carries ActionType: Save, SaveAndAddAnother or Delete (an existing task, when its calendar
     lets the user delete). The new-task flag is posted for a new task only. --%>
<jato:useViewBean className="com.sun.uwc.calclient.EditTaskDataViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("EditTaskData");
   Object uid = ((DisplayField) bean.getChild("TaskUID")).getValue();
   boolean existing = uid != null && uid.toString().length() > 0; %>
<html>
<head><title><%= existing ? "Edit Task" : "New Task" %></title></head>
<body>
<h1><%= existing ? "Edit Task" : "New Task" %></h1>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="/calclient/EditTaskData">
<%= hidden(bean, "TimeZone") %><%= hidden(bean, "TaskUID") %><%= hidden(bean, "TaskRID") %>
<%= hidden(bean, "TaskCALID") %><%= hidden(bean, "SelectedDate") %>
<% if (!existing) { %><%= hidden(bean, "new") %><% } %>
<%= hidden(bean, "anchor") %><%= hidden(bean, "hasPrivacyChgd") %><%= hidden(bean, "origStartDate") %>
<%= hidden(bean, "origDueDate") %><%= hidden(bean, "origRRule") %>
<input type="hidden" name="EditTaskData.ActionType" value="Save">
<table>
<tr><td>Title</td><td><jato:textField name="Title" size="40"/></td></tr>
<tr><td>Calendar</td><td><uwc:comboBox name="CalID"/></td></tr>
<tr><td>Start</td><td><uwc:comboBox name="StartDateMonth"/> <uwc:comboBox name="StartDateDay"/> <uwc:comboBox name="StartDateYear"/></td></tr>
<tr><td>Due</td><td><%= checkBox(bean, "NoDueDate") %> No due date, or
<uwc:comboBox name="DueDateMonth"/> <uwc:comboBox name="DueDateDay"/> <uwc:comboBox name="DueDateYear"/></td></tr>
<tr><td>Due time</td><td><%= checkBox(bean, "NoDueTime") %> No due time, or
<uwc:comboBox name="DueTimeHours"/> <uwc:comboBox name="DueTimeMinutes"/></td></tr>
<tr><td>Status</td><td><uwc:comboBox name="Status"/></td></tr>
<tr><td>Priority</td><td><uwc:comboBox name="Priority"/></td></tr>
<tr><td>Category</td><td><uwc:comboBox name="Category"/></td></tr>
<tr><td>Privacy</td><td><uwc:comboBox name="Privacy" onChange="this.form.elements['EditTaskData.hasPrivacyChgd'].value='true'"/></td></tr>
<tr><td>Location</td><td><jato:textField name="Location" size="40"/></td></tr>
<tr><td>Notes</td><td><jato:textArea name="Notes" rows="4" cols="40"/></td></tr>
</table>
<jato:containerView name="RecurrencePane"><%@ include file="recurrencePane.jspf" %></jato:containerView>
<jato:containerView name="RemindersPane"><%@ include file="remindersPane.jspf" %></jato:containerView>
<% if (existing) { %>
<p>Apply to <input type="radio" name="RecurrenceModifier" value="ThisInstanceOnly" checked> this occurrence
<input type="radio" name="RecurrenceModifier" value="ThisAndAll"> all occurrences</p>
<% } %>
<p><%= button(bean, "Action", "Save") %>
<% if (!existing) { %><input type="submit" name="EditTaskData.Action" value="Save and Add Another"
  onclick="this.form.elements['EditTaskData.ActionType'].value='SaveAndAddAnother'"><% } %>
<% if (existing && !"false".equals(request.getParameter("delete"))) { %><input type="submit" name="EditTaskData.Action" value="Delete"
  onclick="this.form.elements['EditTaskData.ActionType'].value='Delete'"><% } %>
<input type="button" value="Cancel" onclick="window.parent.close()"></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
