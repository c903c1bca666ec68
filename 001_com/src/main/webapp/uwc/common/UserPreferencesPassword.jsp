<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/UserPreferencesPassword: a new password, checked against the current one. --%>
<jato:useViewBean className="com.sun.uwc.UserPreferencesPasswordViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("UserPreferencesPassword"); %>
<html>
<head><title>Password</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/base/UserPreferencesPassword">
<table>
<tr><td>Current password</td><td><input type="password" name="<%= p.getChild("CurrentPassword").getQualifiedName() %>"></td></tr>
<tr><td>New password</td><td><input type="password" name="<%= p.getChild("NewPassword1").getQualifiedName() %>"></td></tr>
<tr><td>New password again</td><td><input type="password" name="<%= p.getChild("NewPassword2").getQualifiedName() %>"></td></tr>
</table>
<p><%= button(p, "SaveBottom", String.valueOf(p.getDisplayFieldValue("SaveBottom"))) %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
