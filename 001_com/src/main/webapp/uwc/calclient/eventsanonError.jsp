<%@ include file="eventsError.jsp" %>
