<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/NewTask: the pop-up of a new task; its frame is EditTaskData for a new task with
     this page's parameters. --%>
<jato:useViewBean className="com.sun.uwc.calclient.NewTaskViewBean">
<% Object query = request.getAttribute("javax.servlet.forward.query_string"); %>
<html>
<head><title>New Task</title></head>
<frameset rows="*">
<frame name="EditTaskData" src="<%= attr("../calclient/EditTaskData?new=true" + (query == null ? "" : "&" + query)) %>">
</frameset>
</html>
</jato:useViewBean>
