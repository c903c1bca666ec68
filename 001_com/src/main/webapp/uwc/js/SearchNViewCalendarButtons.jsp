<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The buttons of SearchCalendar?searchMode=view: show the chosen calendars in the calendar view. --%>
<html>
<head><title>Search for Calendar</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/uwc/js/searchCalendarButtons.js"></script>
</head>
<body>
<form>
<input type="button" value="View" onclick="viewCalendars()">
<input type="button" value="Cancel" onclick="parent.close()">
</form>
</body>
</html>
