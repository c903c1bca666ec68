<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/NewCalendarButtons: saves the new calendar of the form frame above. --%>
<jato:useViewBean className="com.sun.uwc.calclient.NewCalendarButtonsViewBean">
<html>
<head><title>New Calendar</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/uwc/js/calendarButtons.js"></script>
</head>
<body>
<form>
<input type="button" value="Save" onclick="submitCalendar('')">
<input type="button" value="Cancel" onclick="parent.close()">
</form>
</body>
</html>
</jato:useViewBean>
