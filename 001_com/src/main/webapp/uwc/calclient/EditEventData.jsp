<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/EditEventData: a new or an existing event with its invitees, recurrence and
     reminder. The buttons named Save carry submitType: Save, SaveAndAddAnother or Delete. The ids
     and previous values of the event are posted only when an event is edited, its occurrence's
     id and its calendar owner's name only when they are known. --%>
<jato:useViewBean className="com.sun.uwc.calclient.EditEventDataViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("EditEventData"); %>
<html>
<head><title><jato:text name="Banner"/></title></head>
<body>
<h1><jato:text name="Banner"/></h1>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="/calclient/EditEventData">
<input type="hidden" name="submitType" value="Save">
<%= hidden(bean, "TimeZone") %><%= hidden(bean, "RSVPNotRequestedAttendees") %>
<%= hidden(bean, "emailsSelectedFromAB") %><%= hidden(bean, "hasAttendeesModified") %>
<%= hidden(bean, "CurrentAnchorPoint") %><%= hidden(bean, "OrgCalid") %>
<% if (((DisplayField) bean.getChild("CalPrimaryOwnerName")).getValue() != null) { %><%= hidden(bean, "CalPrimaryOwnerName") %><% } %>
<jato:content name="EditEventOnlyContent"><%= hidden(bean, "EventUID") %>
<% if (((DisplayField) bean.getChild("EventRID")).getValue() != null) { %><%= hidden(bean, "EventRID") %><% } %>
<%= hidden(bean, "PreviousPrivacy") %><%= hidden(bean, "PreviousShowAsBusy") %><%= hidden(bean, "PreviousCalid") %>
<%= hidden(bean, "PrevRRule") %><%= hidden(bean, "PrevStart") %><%= hidden(bean, "PrevEnd") %></jato:content>
<table>
<tr><td>Title</td><td><jato:textField name="Title" size="40"/></td></tr>
<tr><td>Calendar</td><td>
<jato:content name="NewEventOnlyContent"><uwc:comboBox name="CalID"/></jato:content>
<jato:content name="EditEventOnlyContent"><jato:text name="ReadOnlyCalDisplay"/><%= hidden(bean, "ReadOnlyCalid") %></jato:content></td></tr>
<tr><td>Date</td><td><uwc:comboBox name="StartDateMonth"/> <uwc:comboBox name="StartDateDay"/> <uwc:comboBox name="StartDateYear"/></td></tr>
<tr><td>Time</td><td><%= checkBox(bean, "AllDay") %> All day, or at
<uwc:comboBox name="StartTimeHours"/> <uwc:comboBox name="StartTimeMinutes"/></td></tr>
<tr><td>Duration</td><td><uwc:comboBox name="DurationHours"/> <uwc:comboBox name="DurationMinutes"/></td></tr>
<tr><td>Show as busy</td><td><%= checkBox(bean, "ShowAsBusy") %></td></tr>
<tr><td>Category</td><td><uwc:comboBox name="Category"/></td></tr>
<tr><td>Privacy</td><td><uwc:comboBox name="Privacy"/></td></tr>
<tr><td>Location</td><td><jato:textField name="Location" size="40"/></td></tr>
<tr><td>Description</td><td><jato:textArea name="Description" rows="4" cols="40"/></td></tr>
</table>
<a name="invitees"></a>
<table>
<tr><td>Invite</td><td><jato:textField name="Attendee" size="30"/> <%= button(bean, "AddAttendee", "Add") %>
<%= button(bean, "AddAttendeesFromAB", "Add from Address Book") %></td></tr>
<tr><td></td><td><uwc:comboBox name="QuickInviteList"/>
<input type="submit" name="EditEventData.Save" value="Invite" onclick="this.form.submitType.value='QuickInviteList'"></td></tr>
<tr><td>Invitees</td><td><uwc:comboBox name="AttendeeList"/> <%= button(bean, "RemoveAttendee", "Remove") %>
<a href="<jato:text name="CheckAvailabilityUrl"/>" target="_blank">Check availability</a></td></tr>
</table>
<jato:containerView name="RecurrencePane"><%@ include file="recurrencePane.jspf" %></jato:containerView>
<jato:containerView name="RemindersPane"><%@ include file="remindersPane.jspf" %></jato:containerView>
<jato:content name="EditEventOnlyContent">
<p>Apply to <input type="radio" name="RecurrenceModifier" value="ThisInstance" checked> this occurrence
<input type="radio" name="RecurrenceModifier" value="ThisAndFutureInstances"> all occurrences</p>
</jato:content>
<p><%= button(bean, "Save", "Save") %>
<jato:content name="NewEventOnlyContent"><input type="submit" name="EditEventData.Save" value="Save and Add Another" onclick="this.form.submitType.value='SaveAndAddAnother'"></jato:content>
<jato:content name="EditEventOnlyContent"><input type="submit" name="EditEventData.Save" value="Delete" onclick="this.form.submitType.value='Delete'"></jato:content>
<input type="button" value="Cancel" onclick="window.parent.close()"></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
