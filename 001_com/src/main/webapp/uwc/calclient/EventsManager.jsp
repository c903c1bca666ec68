<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/Events: the events of a day, week or month of a calendar, and quick add of an
     event (eventsSearch.jsp, in search mode, includes it). --%>
<jato:useViewBean className="com.sun.uwc.calclient.EventsViewBean">
<% ContainerViewBase events = (ContainerViewBase) pageContext.getAttribute("Events");
   boolean printable = false, anon = false; %>
<html>
<head><title>Events</title><%@ include file="calscript.jspf" %></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/calclient/Events">
<jato:containerView name="CalApplBar" id="calApplBar"><%@ include file="applbar.jspf" %></jato:containerView>
<jato:containerView name="CalToolBar"><%@ include file="toolbar.jspf" %></jato:containerView>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<%@ include file="events.jspf" %>
<jato:containerView name="quickadd" id="calQuickAdd"><%@ include file="quickadd.jspf" %></jato:containerView>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
