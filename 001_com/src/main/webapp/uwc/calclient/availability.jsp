<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /calclient/Availability: the invitees and the time (AvailabilityDataFrame) beside their
     free/busy time (AvailabilityDisplayFrame); the view bean hands both frames its parameters. --%>
<jato:useViewBean className="com.sun.uwc.calclient.AvailabilityViewBean">
<html>
<head><title>Availability</title></head>
<frameset cols="30%,*">
<frame name="availdataframe" src="<jato:getFieldValue name="availdataframe"/>">
<frame name="availdisplayframe" src="<jato:getFieldValue name="availdisplayframe"/>">
</frameset>
</html>
</jato:useViewBean>
