<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/YearView for an anonymous user: the months of a year of the calendar. --%>
<jato:useViewBean className="com.sun.uwc.calclient.YearViewViewBean">
<html>
<head><title>Year</title><%@ include file="calscript.jspf" %></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/YearView">
<jato:containerView name="ApplnBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="CalQuickNavBar" id="calQuickNav"><%@ include file="quicknav.jspf" %></jato:containerView>
<%@ include file="yearview.jspf" %>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
