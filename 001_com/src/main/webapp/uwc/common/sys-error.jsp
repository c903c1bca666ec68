<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /base/SysError: the full-page error; the view bean fills in the localized texts. --%>
<jato:useViewBean className="com.sun.uwc.SysErrorViewBean">
<html>
<head><title>Error</title></head>
<body>
<h1><jato:text name="FullPageErrorSummary"/></h1>
<h2><jato:text name="FullPageErrorSubTitle"/></h2>
<p><jato:text name="FullPageErrorDescription"/></p>
</body>
</html>
</jato:useViewBean>
