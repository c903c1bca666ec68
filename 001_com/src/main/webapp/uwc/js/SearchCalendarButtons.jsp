<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The buttons of SearchCalendar: search the calendars. --%>
<html>
<head><title>Search for Calendar</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/uwc/js/searchCalendarButtons.js"></script>
</head>
<body>
<form>
<input type="button" value="Search" onclick="submitSearch('search')">
<input type="button" value="Close" onclick="parent.close()">
</form>
</body>
</html>
