<%@ include file="tasks.jsp" %>
