<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%@ include file="/uwc/common/filterfields.jspf" %>
<%-- /base/AdvFilterCondition: message size, date range and daily time range of the filter being
     edited; OK keeps them for its Save and closes the window. --%>
<jato:useViewBean className="com.sun.uwc.AdvFilterConditionViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("AdvFilterCondition");
   boolean dateRange = "1".equals(p.getDisplayFieldValue("radioDateIndex"));
   boolean timeRange = "1".equals(p.getDisplayFieldValue("radioTimeIndex")); %>
<html>
<head><title>Advanced Conditions</title>
<% if ("true".equals(p.getDisplayFieldValue("closeMe"))) { %><script type="text/javascript">window.top.close();</script><% } %>
</head>
<body>
<form method="post" action="<%= request.getContextPath() %>/base/AdvFilterCondition">
<table>
<tr><td>Message size</td><td><%= select((ChoiceDisplayField) p.getChild("sizecompList")) %>
<jato:textField name="txtSize" size="6"/> KB</td></tr>
<tr><td valign="top">Dates</td><td>
<%= radio((DisplayField) p.getChild("radioDate"), "0", !dateRange) %> Any date<br>
<%= radio((DisplayField) p.getChild("radioDate"), "1", dateRange) %> From
<%= select((ChoiceDisplayField) p.getChild("startMonthList")) %> <%= select((ChoiceDisplayField) p.getChild("startDayList")) %>
<%= select((ChoiceDisplayField) p.getChild("startYearList")) %> until
<%= select((ChoiceDisplayField) p.getChild("endMonthList")) %> <%= select((ChoiceDisplayField) p.getChild("endDayList")) %>
<%= select((ChoiceDisplayField) p.getChild("endYearList")) %></td></tr>
<tr><td valign="top">Time of day</td><td>
<%= radio((DisplayField) p.getChild("radioTime"), "0", !timeRange) %> Any time<br>
<%= radio((DisplayField) p.getChild("radioTime"), "1", timeRange) %> From
<%= select((ChoiceDisplayField) p.getChild("startHourList")) %> <%= select((ChoiceDisplayField) p.getChild("startMinutesList")) %> until
<%= select((ChoiceDisplayField) p.getChild("endHourList")) %> <%= select((ChoiceDisplayField) p.getChild("endMinutesList")) %></td></tr>
</table>
<p><%= button(p, "OkClick", "OK") %>
<input type="button" value="Cancel" onclick="window.top.close()"></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
