<%@ include file="yearviewError.jsp" %>
