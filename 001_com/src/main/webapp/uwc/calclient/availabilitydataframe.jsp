<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/AvailabilityDataFrame: the invitees (calendar ids joined by '$') and the time to
     check. Check availability puts them into the form of the display frame and submits it. --%>
<jato:useViewBean className="com.sun.uwc.calclient.AvailabilityDataFrameViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("AvailabilityDataFrame"); %>
<html>
<head><title>Availability</title>
<script type="text/javascript">
function checkAvailability() {
    var data = document.forms[0];
    var display = parent.frames["availdisplayframe"].document.forms[0];
    var names = ["startday", "startmonth", "startyear", "starthours", "startminutes", "durationhours", "durationminutes"];
    for (var i = 0; i < names.length; i++) {
        var value = data.elements["AvailabilityDataFrame." + names[i]].value;
        if (value != "") {
            display.elements["AvailabilityDisplayFrame." + names[i]].value = value;
        }
    }
    display.elements["AvailabilityDisplayFrame.calidslist"].value = data.elements["AvailabilityDataFrame.invitees"].value;
    display.elements["AvailabilityDisplayFrame.submitType"].value = "";
    display.elements["AvailabilityDisplayFrame.isreloadneeded"].value = "0";
    // the display frame's buttons of that name set submitType as they are clicked; submit with one unclicked
    display.requestSubmit(display.elements["AvailabilityDisplayFrame.Checkavailability"][0]);
}
</script>
</head>
<body>
<form>
<%= hidden(bean, "startday") %><%= hidden(bean, "startmonth") %><%= hidden(bean, "startyear") %>
<%= hidden(bean, "starthours") %><%= hidden(bean, "startminutes") %>
<%= hidden(bean, "durationhours") %><%= hidden(bean, "durationminutes") %>
<p>Invitees (calendars joined by $)<br><jato:textField name="invitees" size="30"/></p>
<p><input type="button" value="Check availability" onclick="checkAvailability()"></p>
</form>
</body>
</html>
</jato:useViewBean>
