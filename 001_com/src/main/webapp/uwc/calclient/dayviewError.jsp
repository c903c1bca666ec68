<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/DayView when the day cannot be shown (the anonymous variant includes it). --%>
<jato:useViewBean className="com.sun.uwc.calclient.DayViewViewBean">
<html>
<head><title>Day</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<jato:containerView name="FullPageErrorPlugin"><%@ include file="fullerror.jspf" %></jato:containerView>
<p><a href="<%= request.getContextPath() %>/calclient/DayView">Today</a></p>
</body>
</html>
</jato:useViewBean>
