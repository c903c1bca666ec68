<%@ page contentType="text/html; charset=UTF-8" %>
<%-- A pop-up's job is done: reload the window that opened the pop-up and close the pop-up (the
     window around this frame). --%>
<html>
<head><title>Done</title>
<script type="text/javascript">
var popup = window.parent;
if (popup.opener && !popup.opener.closed) {
    popup.opener.location.reload();
}
popup.close();
</script>
</head>
<body></body>
</html>
