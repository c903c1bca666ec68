<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/MonthView?printable=true: the month of the calendar for printing. --%>
<jato:useViewBean className="com.sun.uwc.calclient.MonthViewViewBean">
<% boolean printable = true, anon = false; %>
<html>
<head><title>Month</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<p>Calendar <jato:text name="contextCalId"/></p>
<%@ include file="monthview.jspf" %>
</body>
</html>
</jato:useViewBean>
