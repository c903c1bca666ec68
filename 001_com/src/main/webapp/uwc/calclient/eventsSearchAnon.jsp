<%@ include file="EventsManagerAnon.jsp" %>
