<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/AvailabilityDisplayFrame: the free/busy time of the calendars in calidslist, slot
     by slot, on the shown day; Checkavailability with submitType previousday or nextday moves a
     day. On its first display (isreloadneeded 1) it asks the data frame to check the invitees. --%>
<jato:useViewBean className="com.sun.uwc.calclient.AvailabilityDisplayFrameViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("AvailabilityDisplayFrame"); %>
<html>
<head><title>Availability</title></head>
<body onload="if (document.forms[0].elements['AvailabilityDisplayFrame.isreloadneeded'].value == '1' &amp;&amp; parent.frames['availdataframe'].checkAvailability) parent.frames['availdataframe'].checkAvailability()">
<form method="post" action="/calclient/AvailabilityDisplayFrame">
<%= hidden(bean, "startday") %><%= hidden(bean, "startmonth") %><%= hidden(bean, "startyear") %>
<%= hidden(bean, "starthours") %><%= hidden(bean, "startminutes") %>
<%= hidden(bean, "durationhours") %><%= hidden(bean, "durationminutes") %>
<%= hidden(bean, "inviteelist") %><%= hidden(bean, "calidslist") %><%= hidden(bean, "cnlist") %>
<%= hidden(bean, "submitType") %><%= hidden(bean, "isreloadneeded") %><%= hidden(bean, "slotnos") %>
<p><input type="submit" name="AvailabilityDisplayFrame.Checkavailability" value="Previous day"
  onclick="this.form.elements['AvailabilityDisplayFrame.submitType'].value='previousday'">
<jato:text name="selecteddate"/>
<input type="submit" name="AvailabilityDisplayFrame.Checkavailability" value="Next day"
  onclick="this.form.elements['AvailabilityDisplayFrame.submitType'].value='nextday'"></p>
<table border="1">
<tr><td></td>
<jato:containerView name="displaytimeslot">
<% TiledViewBase slots = (TiledViewBase) pageContext.getAttribute("displaytimeslot");
   slots.resetTileIndex();
   while (slots.nextTile()) { %><td><jato:text name="timeslot"/></td><% } %>
</jato:containerView>
</tr>
<jato:containerView name="freeBusyTileView">
<% TiledViewBase calendars = (TiledViewBase) pageContext.getAttribute("freeBusyTileView");
   calendars.resetTileIndex();
   while (calendars.nextTile()) { %>
<tr><td><jato:text name="calname"/></td>
<jato:containerView name="getfreebusy">
<% TiledViewBase times = (TiledViewBase) pageContext.getAttribute("getfreebusy");
   times.resetTileIndex();
   while (times.nextTile()) { %><td title="<jato:text name="timestamp"/>"><jato:content name="Free">free</jato:content><jato:content
   name="Busy">busy</jato:content><jato:content name="Noinfo">?</jato:content></td><% } %>
</jato:containerView>
</tr>
<% } %>
</jato:containerView>
</table>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
