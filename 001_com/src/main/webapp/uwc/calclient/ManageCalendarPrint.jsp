<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/ManageCalendar?printable=true: the user's calendars and groups for printing. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ManageCalendarViewBean">
<% boolean printable = true; %>
<html>
<head><title>Manage Calendars</title></head>
<body>
<jato:containerView name="mastHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<p>Calendar <jato:text name="CalName"/></p>
<%@ include file="managecalendar.jspf" %>
</body>
</html>
</jato:useViewBean>
