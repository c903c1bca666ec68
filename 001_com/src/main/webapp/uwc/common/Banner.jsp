<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /base/Banner: the masthead frame. --%>
<jato:useViewBean className="com.sun.uwc.BannerViewBean">
<html>
<head><title>Banner</title></head>
<body>
<jato:containerView name="mastHead">
<%@ include file="/uwc/common/masthead.jspf" %>
</jato:containerView>
</body>
</html>
</jato:useViewBean>
