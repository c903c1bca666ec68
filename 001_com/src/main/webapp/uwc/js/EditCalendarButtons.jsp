<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The buttons of EditCalendar: save or delete the calendar of the form frame above. --%>
<html>
<head><title>Edit Calendar</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/uwc/js/calendarButtons.js"></script>
</head>
<body>
<form>
<input type="button" value="Save" onclick="submitCalendar('EditCal')">
<input type="button" value="Delete" onclick="submitCalendar('DeleteCal')">
<input type="button" value="Cancel" onclick="parent.close()">
</form>
</body>
</html>
