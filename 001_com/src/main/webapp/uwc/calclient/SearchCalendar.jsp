<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/SearchCalendar[?searchMode=subscribe|view]: the pop-up to search calendars; the
     search (SearchCalendarData) above the buttons of the search mode. --%>
<jato:useViewBean className="com.sun.uwc.calclient.SearchCalendarViewBean">
<html>
<head><title><jato:text name="ViewWindowTitle"/></title></head>
<frameset rows="*,60">
<frame name="SearchCalendarData" src="<jato:getFieldValue name="SearchCalendarData"/>">
<frame name="SearchCalendarButtons" src="<jato:getFieldValue name="SearchCalendarButtons"/>">
</frameset>
</html>
</jato:useViewBean>
