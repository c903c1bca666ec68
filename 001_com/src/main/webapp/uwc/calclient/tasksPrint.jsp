<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/Tasks?printable=true: the tasks list for printing. --%>
<jato:useViewBean className="com.sun.uwc.calclient.TasksViewBean">
<% ContainerViewBase tasks = (ContainerViewBase) pageContext.getAttribute("Tasks");
   boolean printable = true; %>
<html>
<head><title>Tasks</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="tasks.jspf" %>
</body>
</html>
</jato:useViewBean>
