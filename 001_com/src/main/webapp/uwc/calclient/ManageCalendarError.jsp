<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.meltatra.jato.view.ContainerViewBase,com.meltatra.jato.util.HtmlUtil" %>
<%-- /calclient/ManageCalendar when the calendar cannot be shown: the view bean's error texts. Its
     display (which would fail again) is not run; the error pagelet is shown alone. --%>
<% ContainerViewBase bean = (ContainerViewBase) request.getAttribute("com.sun.uwc.calclient.ManageCalendarViewBean");
   ContainerViewBase error = (ContainerViewBase) bean.getChild("FullPageErrorPlugin");
   error.beginDisplay(null); %>
<html>
<head><title>Manage Calendars</title></head>
<body>
<h2><%= HtmlUtil.escape(String.valueOf(error.getDisplayFieldValue("FullPageErrorSummary"))) %></h2>
<h3><%= HtmlUtil.escape(String.valueOf(error.getDisplayFieldValue("FullPageErrorSubTitle"))) %></h3>
<p><%= HtmlUtil.escape(String.valueOf(error.getDisplayFieldValue("FullPageErrorDescription"))) %></p>
<p><a href="<%= request.getContextPath() %>/calclient/ManageCalendar">Manage Calendars</a></p>
</body>
</html>
