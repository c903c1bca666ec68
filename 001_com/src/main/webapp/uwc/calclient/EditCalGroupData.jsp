<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/EditCalGroupData[?calGroup=|?members=a$b]: a calendar group's name, description and
     member calendars. Save carries submitType: Save, Delete, QuickCalendarList (add the calendar
     chosen in the list) or SearchForCalendar (add the SelectedCalendars the search pop-up hands
     back, joined by ';'). --%>
<jato:useViewBean className="com.sun.uwc.calclient.EditCalGroupDataViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("EditCalGroupData"); %>
<html>
<head><title><jato:text name="ViewBanner"/></title></head>
<body>
<h1><jato:text name="ViewBanner"/></h1>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="/calclient/EditCalGroupData">
<input type="hidden" name="submitType" value="Save">
<input type="hidden" name="SelectedCalendars" value="">
<table>
<tr><td>Name</td><td><jato:content name="EditableCalGroupName"><jato:textField name="GroupName" size="30"/></jato:content>
<jato:content name="StaticCalGroupName"><jato:text name="GroupName"/><%= hidden(bean, "GroupName") %></jato:content></td></tr>
<tr><td>Description</td><td><jato:textField name="GroupDescription" size="40"/></td></tr>
<tr><td>Add</td><td><jato:textField name="Member" size="30"/> <%= button(bean, "AddMember", "Add") %>
<input type="submit" name="EditCalGroupData.SearchForCalendar" value="Search for calendars"
  onclick="window.open('../calclient/SearchCalendar', 'SearchCalendar'); return false"></td></tr>
<tr><td></td><td><uwc:comboBox name="QuickCalendarList"/>
<input type="submit" name="EditCalGroupData.Save" value="Add" onclick="this.form.submitType.value='QuickCalendarList'"></td></tr>
<tr><td>Members</td><td><uwc:comboBox name="MemberList"/> <%= button(bean, "RemoveMember", "Remove") %></td></tr>
</table>
<p><%= button(bean, "Save", "Save") %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
