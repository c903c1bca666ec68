<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/ViewCalendar?calid=: the pop-up of a calendar's details; its frame is
     ViewCalendarData with this page's parameters. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ViewCalendarViewBean">
<% Object query = request.getAttribute("javax.servlet.forward.query_string"); %>
<html>
<head><title>Calendar</title></head>
<frameset rows="*">
<frame name="ViewCalendarData" src="<%= attr("../calclient/ViewCalendarData?" + (query == null ? "" : query)) %>">
</frameset>
</html>
</jato:useViewBean>
