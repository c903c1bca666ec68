<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/EditTask: the pop-up of an existing task; its frame is EditTaskData with this
     page's parameters and the delete permission the view bean works out (delete=true|false). --%>
<jato:useViewBean className="com.sun.uwc.calclient.EditTaskViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("EditTask");
   Object query = request.getAttribute("javax.servlet.forward.query_string");
   Object permission = ((DisplayField) bean.getChild("permission")).getValue(); %>
<html>
<head><title>Edit Task</title></head>
<frameset rows="*">
<frame name="EditTaskData" src="<%= attr("../calclient/EditTaskData?" + permission + (query == null ? "" : "&" + query)) %>">
</frameset>
</html>
</jato:useViewBean>
