<%@ include file="weekviewError.jsp" %>
