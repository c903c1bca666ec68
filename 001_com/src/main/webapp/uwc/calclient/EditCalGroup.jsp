<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/EditCalGroup[?calGroup=]: the pop-up of a new or an existing calendar group; the
     form (EditCalGroupData) above the buttons the view bean chooses. --%>
<jato:useViewBean className="com.sun.uwc.calclient.EditCalGroupViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("EditCalGroup"); %>
<html>
<head><title><jato:text name="ViewBanner"/></title></head>
<frameset rows="*,60">
<frame name="EditCalGroupData" src="<%= attr(((DisplayField) bean.getChild("EditCalGroupData")).getValue()) %>">
<frame name="EditCalGroupButtons" src="<%= attr(((DisplayField) bean.getChild("EditCalGroupButtons")).getValue()) %>">
</frameset>
</html>
</jato:useViewBean>
