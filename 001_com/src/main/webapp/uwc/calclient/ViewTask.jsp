<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/ViewTask: the pop-up of a task's details; its frame is ViewTaskData with the edit
     and delete permissions the view bean works out (?edit=..&delete=..) and this page's
     parameters. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ViewTaskViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("ViewTask");
   Object query = request.getAttribute("javax.servlet.forward.query_string");
   String permissions = (String) ((DisplayField) bean.getChild("isEditable")).getValue(); %>
<html>
<head><title>Task</title></head>
<frameset rows="*">
<frame name="ViewTaskData" src="<%= attr("../calclient/ViewTaskData" + (permissions.length() == 0 ? "?" : permissions + "&")
    + (query == null ? "" : query)) %>">
</frameset>
</html>
</jato:useViewBean>
