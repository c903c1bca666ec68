<%@ include file="EventsManager.jsp" %>
