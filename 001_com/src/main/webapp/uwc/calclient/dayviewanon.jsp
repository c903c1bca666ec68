<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/DayView for an anonymous user: the day of the calendar, read only. --%>
<jato:useViewBean className="com.sun.uwc.calclient.DayViewViewBean">
<% ContainerViewBase dayView = (ContainerViewBase) pageContext.getAttribute("DayView");
   boolean printable = false; %>
<html>
<head><title>Day</title><%@ include file="calscript.jspf" %></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/DayView">
<jato:containerView name="CalApplBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<table><tr><td valign="top">
<jato:containerView name="CalQuickNavigation" id="calQuickNav"><%@ include file="quicknav.jspf" %></jato:containerView>
<%@ include file="dayview.jspf" %>
</td><td valign="top">
<jato:containerView name="minicalendar" id="miniCal"><%@ include file="minical.jspf" %></jato:containerView>
</td></tr></table>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
