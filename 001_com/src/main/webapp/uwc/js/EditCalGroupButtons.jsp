<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The buttons of EditCalGroup for an existing calendar group. --%>
<html>
<head><title>Edit Calendar Group</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/uwc/js/calGroupButtons.js"></script>
</head>
<body>
<form>
<input type="button" value="Save" onclick="submitCalGroup('Save')">
<input type="button" value="Delete" onclick="submitCalGroup('Delete')">
<input type="button" value="Cancel" onclick="parent.close()">
</form>
</body>
</html>
