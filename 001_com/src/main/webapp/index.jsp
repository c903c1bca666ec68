<%@ page session="false" %>
<%-- The root URL (e.g. the anonymous calendar URL /?calid=<id>&anon=true) goes on to the auth servlet,
     where the anonymous filter opens the session for the calendar. --%>
<%
    String query = request.getQueryString();
    response.sendRedirect(request.getContextPath() + "/auth"
        + (query == null ? "" : "?" + query));
%>
