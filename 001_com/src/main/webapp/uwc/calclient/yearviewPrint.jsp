<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/YearView?printable=true: the months of a year of the calendar for printing. --%>
<jato:useViewBean className="com.sun.uwc.calclient.YearViewViewBean">
<html>
<head><title>Year</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<p>Calendar <jato:text name="contextCalId"/></p>
<%@ include file="yearview.jspf" %>
</body>
</html>
</jato:useViewBean>
