<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/Tasks: the tasks of a day, week or month of a calendar, and quick add of a task
     (tasksSearch.jsp, in search mode, includes it). --%>
<jato:useViewBean className="com.sun.uwc.calclient.TasksViewBean">
<% ContainerViewBase tasks = (ContainerViewBase) pageContext.getAttribute("Tasks");
   boolean printable = false; %>
<html>
<head><title>Tasks</title><%@ include file="calscript.jspf" %></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/Tasks">
<jato:containerView name="CalApplBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<%@ include file="tasks.jspf" %>
<p>Quick add: <jato:textField name="QTaskTitle" size="20"/>
<input type="radio" name="QTaskNoDueDate" value="true"> no due date
<input type="radio" name="QTaskNoDueDate" value="false" checked> due
<uwc:comboBox name="QTaskStartDateMonth"/> <uwc:comboBox name="QTaskStartDateDay"/> <uwc:comboBox name="QTaskStartDateYear"/>
<input type="radio" name="QTaskNoDueTime" value="true" checked> no due time
<input type="radio" name="QTaskNoDueTime" value="false"> at
<uwc:comboBox name="QTaskStartTimeHours"/> <uwc:comboBox name="QTaskStartTimeMinutes"/>
<%= hidden(tasks, "QTaskCalID") %><%= hidden(tasks, "QTaskCalllTTType") %><%= hidden(tasks, "QTaskTimeZone") %><%= hidden(tasks, "QTaskQuickAddTaskDefaultDateInUTC") %>
<%= button(tasks, "QTaskAddTask", "Add Task") %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
