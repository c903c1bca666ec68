<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The buttons of SearchCalendar?searchMode=subscribe: subscribe to the chosen calendars. --%>
<html>
<head><title>Subscribe to Calendar</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/uwc/js/searchCalendarButtons.js"></script>
</head>
<body>
<form>
<input type="button" value="Subscribe" onclick="submitSearch('subscribe')">
<input type="button" value="Cancel" onclick="parent.close()">
</form>
</body>
</html>
