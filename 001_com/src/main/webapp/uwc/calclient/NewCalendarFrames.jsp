<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/NewCalendar: the pop-up of a new calendar; the form (NewCalendarData) above its
     buttons (NewCalendarButtons). --%>
<jato:useViewBean className="com.sun.uwc.calclient.NewCalendarViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("NewCalendar"); %>
<html>
<head><title>New Calendar</title></head>
<frameset rows="*,60">
<frame name="NewCalendarDataFrame" src="<%= attr(((DisplayField) bean.getChild("NewCalendarDataFrame")).getValue()) %>">
<frame name="NewCalendarButtonsFrame" src="<%= attr(((DisplayField) bean.getChild("NewCalendarButtonsFrame")).getValue()) %>">
</frameset>
</html>
</jato:useViewBean>
