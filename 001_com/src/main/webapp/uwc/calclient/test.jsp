<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/Test: a test page reached by its URL only: the rights of calendar testuser1 and
     the subscribed calendars; subscribes to calendar rm and unsubscribes from testuser2. --%>
<jato:useViewBean className="com.sun.uwc.calclient.TestViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("Test"); %>
<html>
<head><title>Test</title></head>
<body>
<h1><jato:text name="name"/></h1>
<table>
<tr><td>testuser3 may schedule</td><td><jato:text name="aclvalue1"/></td></tr>
<tr><td>Owners may write</td><td><jato:text name="aclvalue2"/></td></tr>
<tr><td>Owners may invite</td><td><jato:text name="aclvalue3"/></td></tr>
<tr><td>Owners may create</td><td><jato:text name="aclvalue4"/></td></tr>
<tr><td>Owners may edit</td><td><jato:text name="aclvalue5"/></td></tr>
<tr><td>Owners may see free/busy</td><td><jato:text name="aclvalue6"/></td></tr>
<tr><td>Access</td><td><jato:text name="astring"/></td></tr>
<tr><td>Subscribed</td><td><jato:text name="susers"/></td></tr>
</table>
<form method="post" action="/calclient/Test">
<%= button(bean, "SubscribeRM", "Subscribe to rm") %> <%= button(bean, "UnSubscribeRM", "Unsubscribe from testuser2") %>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
