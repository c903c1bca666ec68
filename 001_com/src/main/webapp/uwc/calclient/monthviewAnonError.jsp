<%@ include file="monthviewError.jsp" %>
