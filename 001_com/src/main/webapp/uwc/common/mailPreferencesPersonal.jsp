<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/MailPreferencesPersonal: reply-to address, signature and the user's vCard. --%>
<jato:useViewBean className="com.sun.uwc.MailPreferencesPersonalViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("MailPreferencesPersonal"); %>
<html>
<head><title>Personal Information</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/base/MailPreferencesPersonal">
<p><%= button(p, "savetop", String.valueOf(p.getDisplayFieldValue("savetop"))) %></p>
<table>
<tr><td>Reply-to address</td><td><jato:textField name="replytoaddress" size="40"/></td></tr>
<tr><td>Signature</td><td><jato:textArea name="Signature" rows="4" cols="40"/><br>
<%= checkBox(p, "addSignature") %> Add the signature to outgoing messages</td></tr>
<tr><td colspan="2">vCard</td></tr>
<tr><td>First name</td><td><jato:textField name="firstName"/></td></tr>
<tr><td>Last name</td><td><jato:textField name="lastName"/></td></tr>
<tr><td>Display name</td><td><jato:textField name="displayName"/></td></tr>
<tr><td>Company</td><td><jato:textField name="companyName"/></td></tr>
<tr><td>Department</td><td><jato:textField name="department"/></td></tr>
<tr><td>Job title</td><td><jato:textField name="jobTitle"/></td></tr>
<tr><td>Home page</td><td><jato:textField name="homePage"/></td></tr>
<tr><td>Work e-mail</td><td><jato:textField name="workEmail"/></td></tr>
<tr><td>Home e-mail</td><td><jato:textField name="homeEmail"/></td></tr>
<tr><td>Work phone</td><td><jato:textField name="workPhone"/></td></tr>
<tr><td>Home phone</td><td><jato:textField name="homePhone"/></td></tr>
<tr><td>Mobile phone</td><td><jato:textField name="mobilePhone"/></td></tr>
<tr><td>Fax</td><td><jato:textField name="faxPhone"/></td></tr>
<tr><td>Pager</td><td><jato:textField name="Pager"/></td></tr>
<tr><td>Street</td><td><jato:textField name="streetAddress"/></td></tr>
<tr><td>City</td><td><jato:textField name="City"/></td></tr>
<tr><td>State</td><td><jato:textField name="State"/></td></tr>
<tr><td>ZIP code</td><td><jato:textField name="zipCode"/></td></tr>
<tr><td>Country</td><td><jato:textField name="Country"/></td></tr>
<tr><td colspan="2"><%= checkBox(p, "addVcard") %> Attach the vCard to outgoing messages</td></tr>
</table>
<p><%= button(p, "savebottom", String.valueOf(p.getDisplayFieldValue("savebottom"))) %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
