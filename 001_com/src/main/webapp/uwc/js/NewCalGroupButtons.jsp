<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The buttons of EditCalGroup for a new calendar group. --%>
<html>
<head><title>New Calendar Group</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/uwc/js/calGroupButtons.js"></script>
</head>
<body>
<form>
<input type="button" value="Save" onclick="submitCalGroup('Save')">
<input type="button" value="Cancel" onclick="parent.close()">
</form>
</body>
</html>
