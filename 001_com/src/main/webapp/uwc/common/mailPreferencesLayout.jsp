<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/MailPreferencesLayout: messages per page, sort order and the columns of the message list. --%>
<jato:useViewBean className="com.sun.uwc.MailPreferencesLayoutViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("MailPreferencesLayout"); %>
<html>
<head><title>Layout</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/base/MailPreferencesLayout">
<table>
<tr><td>Messages per page</td><td><uwc:comboBox name="messagesPerPage"/></td></tr>
<tr><td>Sort order</td><td><uwc:comboBox name="sortOrder"/></td></tr>
<tr><td>Columns</td><td><uwc:comboBox name="column1"/> <uwc:comboBox name="column2"/> <uwc:comboBox name="column3"/>
<uwc:comboBox name="column4"/> <uwc:comboBox name="column5"/> <uwc:comboBox name="column6"/>
<uwc:comboBox name="column7"/></td></tr>
</table>
<p><%= button(p, "Save", String.valueOf(p.getDisplayFieldValue("Save"))) %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
