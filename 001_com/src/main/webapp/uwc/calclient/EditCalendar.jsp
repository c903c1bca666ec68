<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/EditCalendar?calid=: the pop-up of an own calendar; the form (NewCalendarData
     loading the calendar) above the buttons the view bean chooses. --%>
<jato:useViewBean className="com.sun.uwc.calclient.EditCalendarViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("EditCalendar");
   Object query = request.getAttribute("javax.servlet.forward.query_string"); %>
<html>
<head><title>Edit Calendar</title></head>
<frameset rows="*,60">
<frame name="NewCalendarDataFrame" src="<%= attr("../calclient/NewCalendarData?isFreshRequest=true&" + query) %>">
<frame name="EditCalendarButtonsFrame" src="<jato:text name="EditCalendarButtonsUrl"/>">
</frameset>
</html>
</jato:useViewBean>
