<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/WeekView when the week cannot be shown (the anonymous variant includes it). --%>
<jato:useViewBean className="com.sun.uwc.calclient.WeekViewViewBean">
<html>
<head><title>Week</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<jato:containerView name="FullPageErrorPlugin"><%@ include file="fullerror.jspf" %></jato:containerView>
<p><a href="<%= request.getContextPath() %>/calclient/WeekView">This week</a></p>
</body>
</html>
</jato:useViewBean>
