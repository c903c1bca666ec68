<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/SearchCalendar[?searchMode=subscribe|view]: the pop-up to search calendars; the
     search (SearchCalendarData) above the buttons of the search mode. --%>
<jato:useViewBean className="com.sun.uwc.calclient.SearchCalendarViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("SearchCalendar"); %>
<html>
<head><title><jato:text name="ViewWindowTitle"/></title></head>
<frameset rows="*,60">
<frame name="SearchCalendarData" src="<%= attr(((DisplayField) bean.getChild("SearchCalendarData")).getValue()) %>">
<frame name="SearchCalendarButtons" src="<%= attr(((DisplayField) bean.getChild("SearchCalendarButtons")).getValue()) %>">
</frameset>
</html>
</jato:useViewBean>
