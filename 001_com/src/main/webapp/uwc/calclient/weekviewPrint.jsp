<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/WeekView?printable=true: the week of the calendar for printing. --%>
<jato:useViewBean className="com.sun.uwc.calclient.WeekViewViewBean">
<% boolean printable = true, anon = false; %>
<html>
<head><title>Week</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<p>Calendar <jato:text name="contextCalId"/></p>
<%@ include file="weekview.jspf" %>
</body>
</html>
</jato:useViewBean>
