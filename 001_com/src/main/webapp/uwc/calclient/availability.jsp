<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/Availability: the invitees and the time (AvailabilityDataFrame) beside their
     free/busy time (AvailabilityDisplayFrame); the view bean hands both frames its parameters. --%>
<jato:useViewBean className="com.sun.uwc.calclient.AvailabilityViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("Availability"); %>
<html>
<head><title>Availability</title></head>
<frameset cols="30%,*">
<frame name="availdataframe" src="<%= attr(((DisplayField) bean.getChild("availdataframe")).getValue()) %>">
<frame name="availdisplayframe" src="<%= attr(((DisplayField) bean.getChild("availdisplayframe")).getValue()) %>">
</frameset>
</html>
</jato:useViewBean>
