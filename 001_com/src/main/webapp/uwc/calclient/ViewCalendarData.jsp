<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/ViewCalendarData?calid=: a calendar's details, read only. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ViewCalendarDataViewBean">
<html>
<head><title><jato:text name="CalDisplayName"/></title></head>
<body>
<h1><jato:text name="CalDisplayName"/></h1>
<table>
<tr><td>Description</td><td><jato:text name="CalDescription"/></td></tr>
<tr><td>Calendar ID</td><td><jato:text name="CalID"/></td></tr>
<tr><td>Address</td><td><jato:text name="CalAddress"/></td></tr>
<tr><td>Owner</td><td><jato:text name="CalPrimaryOwner"/></td></tr>
<tr><td>Time zone</td><td><jato:text name="CalTimeZone"/></td></tr>
</table>
<form><input type="button" value="Close" onclick="window.parent.close()"></form>
</body>
</html>
</jato:useViewBean>
