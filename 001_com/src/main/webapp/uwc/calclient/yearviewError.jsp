<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/YearView when the year cannot be shown (the anonymous variant includes it). --%>
<jato:useViewBean className="com.sun.uwc.calclient.YearViewViewBean">
<html>
<head><title>Year</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<jato:containerView name="FullPageErrorPlugin"><%@ include file="fullerror.jspf" %></jato:containerView>
<p><a href="<%= request.getContextPath() %>/calclient/YearView">This year</a></p>
</body>
</html>
</jato:useViewBean>
