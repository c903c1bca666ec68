<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /base/AdvFilterConditionMain: the window of the advanced filter conditions. --%>
<jato:useViewBean className="com.sun.uwc.AdvFilterConditionMainViewBean">
<html>
<head><title>Advanced Conditions</title></head>
<frameset rows="*">
<frame name="advCondition" src="<%= request.getContextPath() %>/base/AdvFilterCondition">
</frameset>
</html>
</jato:useViewBean>
