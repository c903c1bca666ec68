<%@ page session="false" %>
<%-- The root URL (e.g. the anonymous calendar URL /?calid=<id>&anon=true) goes on to the entry page. --%>
<%
    String query = request.getQueryString();
    response.sendRedirect(request.getContextPath() + "/base/UWCMain"
        + (query == null ? "" : "?" + query));
%>
