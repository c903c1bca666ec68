<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/MailPreferencesVacation: the vacation reply, its dates, subject, texts and interval. --%>
<jato:useViewBean className="com.sun.uwc.MailPreferencesVacationViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("MailPreferencesVacation"); %>
<html>
<head><title>Vacation Message</title></head>
<body>
<jato:content name="IsRequestNotFromOLI">
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
</jato:content>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/base/MailPreferencesVacation">
<p><%= button(p, "savetop", String.valueOf(p.getDisplayFieldValue("savetop"))) %></p>
<table>
<tr><td colspan="2"><%= checkBox(p, "enableVac") %> Send a vacation reply to incoming messages</td></tr>
<tr><td>From</td><td><uwc:comboBox name="startMonth"/> <uwc:comboBox name="startDay"/> <uwc:comboBox name="startYear"/></td></tr>
<tr><td>Until</td><td><uwc:comboBox name="endMonth"/> <uwc:comboBox name="endDay"/> <uwc:comboBox name="endYear"/></td></tr>
<tr><td>Subject</td><td><jato:textField name="subject" size="40"/></td></tr>
<tr><td>Reply to senders in my domain</td><td><jato:textArea name="textInternal" rows="4" cols="40"/></td></tr>
<tr><td>Reply to all other senders</td><td><jato:textArea name="textAll" rows="4" cols="40"/></td></tr>
<tr><td>Reply to a sender once in</td><td><jato:textField name="deliverytimeout" size="3"/> days</td></tr>
</table>
<p><%= button(p, "savebottom", String.valueOf(p.getDisplayFieldValue("savebottom"))) %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
