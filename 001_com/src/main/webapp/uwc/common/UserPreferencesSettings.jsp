<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/UserPreferencesSettings: default application, e-mail client, language, date and time
     formats, time zone. A new region only redisplays the page with its time zones. --%>
<jato:useViewBean className="com.sun.uwc.UserPreferencesSettingsViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("UserPreferencesSettings"); %>
<html>
<head><title>General Settings</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/base/UserPreferencesSettings">
<input type="hidden" name="submissionType" value="Save">
<input type="hidden" name="PrevLangPref" value="<%= attr(p.getDisplayFieldValue("Language")) %>">
<p><%= button(p, "SaveTop", String.valueOf(p.getDisplayFieldValue("SaveTop"))) %></p>
<table>
<tr><td>Start in</td><td><uwc:comboBox name="DefaultView"/></td></tr>
<tr><td>E-mail links open</td><td><uwc:comboBox name="EmailClient"/></td></tr>
<tr><td>Language</td><td><uwc:comboBox name="Language"/></td></tr>
<tr><td>Date format</td><td><uwc:comboBox name="DateFormat"/> separated by <uwc:comboBox name="DateDelimiter"/></td></tr>
<tr><td>Time format</td><td><input type="radio" name="TimeFormat" value="12" <jato:text name="TimeFormat12Hour"/>> 12 hour
<input type="radio" name="TimeFormat" value="24" <jato:text name="TimeFormat24Hour"/>> 24 hour</td></tr>
<tr><td>Region</td><td><uwc:comboBox name="Region"
 onChange="this.form.submissionType.value='Region'; this.form.elements['UserPreferencesSettings.SaveTop'].click()"/></td></tr>
<tr><td>Time zone</td><td><uwc:comboBox name="TimeZones"/></td></tr>
</table>
<%= hidden(p, "IsTimeZoneDirty") %>
<p><%= button(p, "SaveBottom", String.valueOf(p.getDisplayFieldValue("SaveBottom"))) %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
