<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The buttons of SearchCalendar: search the calendars, add the chosen ones to the calendar group
     that opened the search. --%>
<html>
<head><title>Search for Calendar</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/uwc/js/searchCalendarButtons.js"></script>
</head>
<body>
<form>
<input type="button" value="Search" onclick="submitSearch('search')">
<input type="button" value="Add to calendar group" onclick="addToCalendarGroup()">
<input type="button" value="Close" onclick="parent.close()">
</form>
</body>
</html>
