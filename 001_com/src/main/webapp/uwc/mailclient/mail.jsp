<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /mailclient/Mail: hands the user over to webmail at the URL the view bean builds. --%>
<jato:useViewBean className="com.sun.uwc.mailclient.MailViewBean">
<html>
<head><title>Mail</title>
<meta http-equiv="refresh" content="0; url=<jato:getFieldValue name="WebmailURL"/>">
</head>
<body>
<p><a href="<jato:getFieldValue name="WebmailURL"/>">Mail</a></p>
</body>
</html>
</jato:useViewBean>
