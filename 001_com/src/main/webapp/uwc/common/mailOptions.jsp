<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /base/MailOptions: the mail options popup hands over to webmail at the URL the view bean builds. --%>
<jato:useViewBean className="com.sun.uwc.MailOptionsViewBean">
<html>
<head><title>Mail Options</title>
<meta http-equiv="refresh" content="0; url=<jato:getFieldValue name="WebmailURL"/>">
</head>
<body>
<p><a href="<jato:getFieldValue name="WebmailURL"/>">Mail Options</a></p>
</body>
</html>
</jato:useViewBean>
