<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /base/AdvFilterActionMain: the window of the advanced filter actions. --%>
<jato:useViewBean className="com.sun.uwc.AdvFilterActionMainViewBean">
<html>
<head><title>Advanced Actions</title></head>
<frameset rows="*">
<frame name="advAction" src="<%= request.getContextPath() %>/base/AdvFilterAction">
</frameset>
</html>
</jato:useViewBean>
