<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/NewCalendar: the pop-up of a new calendar; the form (NewCalendarData) above its
     buttons (NewCalendarButtons). --%>
<jato:useViewBean className="com.sun.uwc.calclient.NewCalendarViewBean">
<html>
<head><title>New Calendar</title></head>
<frameset rows="*,60">
<frame name="NewCalendarDataFrame" src="<jato:getFieldValue name="NewCalendarDataFrame"/>">
<frame name="NewCalendarButtonsFrame" src="<jato:getFieldValue name="NewCalendarButtonsFrame"/>">
</frameset>
</html>
</jato:useViewBean>
