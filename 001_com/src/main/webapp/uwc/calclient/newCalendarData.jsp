<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/NewCalendarData: a new calendar, or an own calendar (?isFreshRequest=true&calid=):
     name, description, free/busy, what everyone and each added user may do, owners and time zone.
     save carries submissionType: TimeZones (show the region's zones), EditCal, DeleteCal, or
     empty for a new calendar. --%>
<jato:useViewBean className="com.sun.uwc.calclient.NewCalendarDataViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("NewCalendarData"); %>
<html>
<head><title><jato:text name="ViewBanner"/></title></head>
<body>
<h1><jato:text name="ViewBanner"/></h1>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="/calclient/NewCalendarData">
<%= hidden(bean, "hiddenCalIDForEditCalendarView") %><%= hidden(bean, "ownersAll") %><%= hidden(bean, "Anchor") %>
<table>
<tr><td>Calendar ID</td><td>
<jato:content name="EditableCalName"><input type="hidden" name="submissionType" value=""><jato:textField name="calName" size="30"/></jato:content>
<jato:content name="StaticCalName"><input type="hidden" name="submissionType" value="EditCal"><jato:text name="hiddenCalName"/><%= hidden(bean, "hiddenCalName") %></jato:content></td></tr>
<tr><td>Name</td><td><jato:textField name="calDisplay" size="30"/></td></tr>
<tr><td>Description</td><td><jato:textArea name="calDesc" rows="3" cols="40"/></td></tr>
<tr><td>Free/busy</td><td><%= checkBox(bean, "includeCal") %> Include in free/busy time</td></tr>
<tr><td>Everyone may</td><td><%= checkBox(bean, "share1") %> see availability <%= checkBox(bean, "share2") %> read
<%= checkBox(bean, "share3") %> invite <%= checkBox(bean, "share5") %> delete <%= checkBox(bean, "share4") %> write</td></tr>
</table>
<a name="share"></a>
<p>Users <jato:textField name="permissionName" size="20"/> <%= button(bean, "addUser", "Add") %></p>
<jato:content name="HideUsers"><p>No users have own access rights.</p></jato:content>
<jato:content name="ShowUsers">
<table>
<tr><td></td><td>User</td><td>ID</td><td>Availability</td><td>Read</td><td>Invite</td><td>Delete</td><td>Write</td></tr>
<jato:containerView name="tilePermissions">
<% TiledViewBase users = (TiledViewBase) pageContext.getAttribute("tilePermissions");
   users.resetTileIndex();
   while (users.nextTile()) { %>
<tr><td><%= checkBox(users, "userSelect") %><%= hidden(users, "userIDHidden") %><%= hidden(users, "userNameHidden") %></td>
<td><jato:text name="userName"/></td><td><jato:text name="userID"/></td>
<td><jato:content name="availibilty"><%= checkBox(users, "availibilty") %></jato:content></td>
<td><jato:content name="read"><%= checkBox(users, "read") %></jato:content></td>
<td><jato:content name="invite"><%= checkBox(users, "invite") %></jato:content></td>
<td><jato:content name="delete"><%= checkBox(users, "delete") %></jato:content></td>
<td><jato:content name="write"><%= checkBox(users, "write") %></jato:content></td></tr>
<% } %>
</jato:containerView>
</table>
<p><%= button(bean, "removeUser", "Remove selected users") %></p>
</jato:content>
<a name="owners"></a>
<p>Owners <jato:textField name="ownerName" size="20"/> <%= button(bean, "addOwner", "Add") %><br>
<uwc:comboBox name="ownersList"/> <%= button(bean, "removeOwner", "Remove") %>
<input type="button" name="NewCalendarData.deSelectButton" value="Deselect" onclick="this.form.elements['NewCalendarData.ownersList'].selectedIndex = -1"></p>
<a name="timezone"></a>
<% Object zone = ((DisplayField) bean.getChild("selectedTimeZone")).getValue(); %>
<p>Time zone <input type="radio" name="NewCalendarData.selectedTimeZone" value="default"<%= "custom".equals(zone) ? "" : " checked" %>> the default
<input type="radio" name="NewCalendarData.selectedTimeZone" value="custom"<%= "custom".equals(zone) ? " checked" : "" %>> this one:
<uwc:comboBox name="Region"/>
<input type="submit" name="NewCalendarData.save" value="Show time zones" onclick="this.form.elements['submissionType'].value='TimeZones'"><br>
<uwc:comboBox name="TimeZones"/></p>
<p><%= button(bean, "save", "Save") %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
