<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/ViewEvent: the pop-up of an event's details; its frame is ViewEventData with this
     page's parameters. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ViewEventViewBean">
<% Object query = request.getAttribute("javax.servlet.forward.query_string"); %>
<html>
<head><title>Event</title></head>
<frameset rows="*">
<frame name="ViewEventData" src="<%= attr("../calclient/ViewEventData?" + (query == null ? "" : query)) %>">
</frameset>
</html>
</jato:useViewBean>
