<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/ABPreferences: the address book's name and description, cards per page, the book shown
     first and the columns of the card list. --%>
<jato:useViewBean className="com.sun.uwc.ABPreferencesViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("ABPreferences"); %>
<html>
<head><title>Address Book</title></head>
<body>
<jato:containerView name="mastHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/base/ABPreferences">
<table>
<tr><td>Address book name</td><td><jato:textField name="abName" size="30"/></td></tr>
<tr><td>Description</td><td><jato:textArea name="abDescription" rows="3" cols="40"/></td></tr>
<tr><td>Cards per page</td><td><uwc:comboBox name="cardsPerPage"/></td></tr>
<tr><td>Address book shown first</td><td><uwc:comboBox name="defaultView"/></td></tr>
<tr><td>Columns</td><td><uwc:comboBox name="column2"/> <uwc:comboBox name="column3"/> <uwc:comboBox name="column4"/>
<uwc:comboBox name="column5"/> <uwc:comboBox name="column6"/></td></tr>
</table>
<p><%= button(p, "Save", "Save") %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
