<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/WeekView for an anonymous user: the week of the calendar, read only. --%>
<jato:useViewBean className="com.sun.uwc.calclient.WeekViewViewBean">
<% boolean printable = false, anon = true; %>
<html>
<head><title>Week</title><%@ include file="calscript.jspf" %></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/WeekView">
<jato:containerView name="ApplnBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<table><tr><td valign="top">
<jato:containerView name="CalQuickNavBar" id="calQuickNav"><%@ include file="quicknav.jspf" %></jato:containerView>
<%@ include file="weekview.jspf" %>
</td><td valign="top">
<jato:containerView name="MiniCal" id="miniCal"><%@ include file="minical.jspf" %></jato:containerView>
</td></tr></table>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
