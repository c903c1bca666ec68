<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/EditCalGroup[?calGroup=]: the pop-up of a new or an existing calendar group; the
     form (EditCalGroupData) above the buttons the view bean chooses. --%>
<jato:useViewBean className="com.sun.uwc.calclient.EditCalGroupViewBean">
<html>
<head><title><jato:text name="ViewBanner"/></title></head>
<frameset rows="*,60">
<frame name="EditCalGroupData" src="<jato:getFieldValue name="EditCalGroupData"/>">
<frame name="EditCalGroupButtons" src="<jato:getFieldValue name="EditCalGroupButtons"/>">
</frameset>
</html>
</jato:useViewBean>
