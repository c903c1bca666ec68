<%@ page contentType="text/html; charset=UTF-8" %>
<%-- An item is saved and the user adds another: reload the window that opened the pop-up and
     load the pop-up again, with the message that the item was added. --%>
<html>
<head><title>Done</title>
<script type="text/javascript">
var popup = window.parent;
if (popup.opener && !popup.opener.closed) {
    popup.opener.location.reload();
}
var url = popup.location.href.replace(/[?&]putSaveSucessInlineMsg=true/, "");
popup.location.href = url + (url.indexOf("?") < 0 ? "?" : "&") + "putSaveSucessInlineMsg=true";
</script>
</head>
<body></body>
</html>
