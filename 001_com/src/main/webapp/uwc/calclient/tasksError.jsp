<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/Tasks when the tasks cannot be shown. --%>
<jato:useViewBean className="com.sun.uwc.calclient.TasksViewBean">
<html>
<head><title>Tasks</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<jato:containerView name="FullPageErrorPlugin"><%@ include file="fullerror.jspf" %></jato:containerView>
<p><a href="<%= request.getContextPath() %>/calclient/Tasks">Tasks</a></p>
</body>
</html>
</jato:useViewBean>
