<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/MonthView when the month cannot be shown (the anonymous variant includes it). --%>
<jato:useViewBean className="com.sun.uwc.calclient.MonthViewViewBean">
<html>
<head><title>Month</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<jato:containerView name="FullPageErrorPlugin"><%@ include file="fullerror.jspf" %></jato:containerView>
<p><a href="<%= request.getContextPath() %>/calclient/MonthView">This month</a></p>
</body>
</html>
</jato:useViewBean>
