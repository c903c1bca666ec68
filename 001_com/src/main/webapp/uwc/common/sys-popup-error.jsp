<%-- /base/SysError in a popup window (request attribute ispopup): the page of sys-error.jsp. --%>
<%@ include file="/uwc/common/sys-error.jsp" %>
