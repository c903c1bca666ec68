<%@ include file="dayviewError.jsp" %>
