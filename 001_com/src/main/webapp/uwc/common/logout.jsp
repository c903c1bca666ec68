<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /base/Logout: displaying the view bean ends the session. --%>
<jato:useViewBean className="com.sun.uwc.LogoutViewBean">
<html>
<head><title>Logout</title></head>
<body>
<h1>You are logged out</h1>
<p><a href="<%= request.getContextPath() %>/base/UWCMain">Log in again</a></p>
</body>
</html>
</jato:useViewBean>
