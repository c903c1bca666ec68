<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%@ include file="/uwc/common/filterfields.jspf" %>
<%-- /base/AdvFilterAction: forwarding to a mobile address for the filter being edited; OK keeps it
     for its Save and closes the window. --%>
<jato:useViewBean className="com.sun.uwc.AdvFilterActionViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("AdvFilterAction"); %>
<html>
<head><title>Advanced Actions</title>
<% if ("true".equals(p.getDisplayFieldValue("closeMe"))) { %><script type="text/javascript">window.top.close();</script><% } %>
</head>
<body>
<form method="post" action="<%= request.getContextPath() %>/base/AdvFilterAction">
<p><%= checkBox((BooleanDisplayField) p.getChild("mobileFwdAction"), "Forward to mobile address:") %>
Forward the message to the mobile address <jato:textField name="mobileAddress"/></p>
<p><%= button(p, "OkClick", "OK") %>
<input type="button" value="Cancel" onclick="window.top.close()"></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
