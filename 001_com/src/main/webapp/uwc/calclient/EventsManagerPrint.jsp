<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/Events?printable=true: the events list for printing. --%>
<jato:useViewBean className="com.sun.uwc.calclient.EventsViewBean">
<% ContainerViewBase events = (ContainerViewBase) pageContext.getAttribute("Events");
   boolean printable = true, anon = false; %>
<html>
<head><title>Events</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="events.jspf" %>
</body>
</html>
</jato:useViewBean>
