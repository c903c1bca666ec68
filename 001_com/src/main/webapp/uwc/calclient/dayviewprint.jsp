<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/DayView?printable=true: the day of the calendar for printing. --%>
<jato:useViewBean className="com.sun.uwc.calclient.DayViewViewBean">
<% ContainerViewBase dayView = (ContainerViewBase) pageContext.getAttribute("DayView");
   boolean printable = true; %>
<html>
<head><title>Day</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<p>Calendar <jato:text name="urlcalid"/></p>
<%@ include file="dayview.jspf" %>
</body>
</html>
</jato:useViewBean>
