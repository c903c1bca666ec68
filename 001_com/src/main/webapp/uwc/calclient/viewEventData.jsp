<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/ViewEventData: an event's details and its invitees by answer. An invitee (update)
     answers and sets a reminder, the organizer (edit) sets a reminder, edits or deletes; Save
     carries submitType Save or Delete. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ViewEventDataViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("ViewEventData"); %>
<html>
<head><title><jato:text name="summary"/></title></head>
<body>
<h1><jato:text name="summary"/></h1>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<table>
<tr><td>Start</td><td><jato:text name="displaystartdate"/> <jato:text name="displaystarttime"/></td></tr>
<tr><td>End</td><td><jato:text name="displayenddate"/> <jato:text name="displayendtime"/></td></tr>
<tr><td>Location</td><td><jato:text name="location"/></td></tr>
<tr><td>Organizer</td><td><jato:text name="organizer"/></td></tr>
<tr><td>Description</td><td><jato:text name="description"/></td></tr>
<tr><td>Category</td><td><jato:text name="category"/></td></tr>
<tr><td>Privacy</td><td><jato:text name="privacy"/></td></tr>
<tr><td>Repeats</td><td><jato:text name="recurrence"/></td></tr>
<tr><td>Reminder</td><td><jato:text name="reminder"/></td></tr>
<tr><td>Comments</td><td><jato:text name="comments"/></td></tr>
</table>
<jato:content name="HasAttendeeContent">
<table>
<% String[][] answers = { { "acceptedattendeetileview", "acceptedattendeecount", "Accepted" },
        { "undecidedattendeetileview", "undecidedattendeecount", "Tentative" },
        { "declinedattendeetileview", "declinedattendeecount", "Declined" },
        { "noresponseattendeetileview", "noresponseattendeecount", "No response" } };
   for (int i = 0; i < answers.length; i++) {
       TiledViewBase tiles = (TiledViewBase) bean.getChild(answers[i][0]); %>
<tr><td><%= answers[i][2] %> (<%= attr(((DisplayField) bean.getChild(answers[i][1])).getValue()) %>)</td><td>
<jato:containerView name="<%= answers[i][0] %>">
<% tiles.resetTileIndex();
   while (tiles.nextTile()) { %><jato:text name="attendee1"/> <jato:text name="attendee2"/><br><% } %>
</jato:containerView></td></tr>
<% } %>
</table>
</jato:content>
<form method="post" action="/calclient/ViewEventData">
<input type="hidden" name="submitType" value="Save">
<%= hidden(bean, "TimeZone") %><%= hidden(bean, "CalID") %><%= hidden(bean, "EventUID") %>
<% if (((DisplayField) bean.getChild("EventRID")).getValue() != null) { %><%= hidden(bean, "EventRID") %><% } %><%= hidden(bean, "EventOrganizer") %><%= hidden(bean, "EventStartDateTime") %>
<%= hidden(bean, "AttendeeValue") %><%= hidden(bean, "AttendeeCommonName") %>
<jato:content name="UpdateContent">
<p>Your answer:
<input type="radio" name="AttendeeStatus" value="Accept" <jato:text name="AcceptStatusCheck"/>> Accept
<input type="radio" name="AttendeeStatus" value="Maybe" <jato:text name="MaybeStatusCheck"/>> Maybe
<input type="radio" name="AttendeeStatus" value="Decline" <jato:text name="DeclineStatusCheck"/>> Decline<br>
Comment <jato:textField name="AttendeeComment" size="40"/> <%= checkBox(bean, "SendRsvp") %> Tell the organizer
<jato:content name="UseWebmail"><a href="<jato:text name="ComposeURL"/>" target="_blank">Write to the organizer</a></jato:content>
<jato:content name="UseDesktopMail"><a href="mailto:<jato:text name="OrgEmail"/>?subject=<jato:text name="EscapedEventSummary"/>">Write to <jato:text name="EscapedOrginerEmail"/></a></jato:content></p>
</jato:content>
<jato:content name="EditOrUpdateContent">
<jato:containerView name="RemindersPane"><%@ include file="remindersPane.jspf" %></jato:containerView>
<p>Apply to <input type="radio" name="RecurrenceModifier" value="ThisInstance" checked> this occurrence
<input type="radio" name="RecurrenceModifier" value="ThisAndFutureInstances"> all occurrences</p>
<p><%= button(bean, "Save", "Save") %>
<input type="submit" name="ViewEventData.Save" value="Delete" onclick="this.form.submitType.value='Delete'">
<% if ("true".equals(request.getParameter("edit"))) { %><a href="<%= attr("../calclient/EditEventData?calid=" + request.getParameter("calid")
    + "&eventid=" + request.getParameter("eventid") + (request.getParameter("rid") == null ? "" : "&rid=" + request.getParameter("rid"))) %>">Edit</a><% } %>
<input type="button" value="Close" onclick="window.parent.close()"></p>
</jato:content>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
