<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/EditEvent: the pop-up of a new or an existing event; its frame is EditEventData
     with this page's parameters. --%>
<jato:useViewBean className="com.sun.uwc.calclient.EditEventViewBean">
<% Object query = request.getAttribute("javax.servlet.forward.query_string"); %>
<html>
<head><title>Event</title></head>
<frameset rows="*">
<frame name="EditEventData" src="<%= attr("../calclient/EditEventData?" + (query == null ? "" : query)) %>">
</frameset>
</html>
</jato:useViewBean>
