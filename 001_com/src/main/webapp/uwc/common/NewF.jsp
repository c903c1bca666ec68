<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%@ include file="/uwc/common/filterfields.jspf" %>
<%-- /base/NewF: a new filter, or the filter chosen for Edit on the filter list. The Advanced
     buttons open the advanced conditions and actions in a window of their own. --%>
<jato:useViewBean className="com.sun.uwc.NewFViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("NewF");
   String radioIndex = String.valueOf(p.getDisplayFieldValue("radioIndex"));
   String folder = String.valueOf(p.getDisplayFieldValue("selFolder")); %>
<html>
<head><title>Filter</title></head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/base/NewF">
<p><%= button(p, "saveTop", String.valueOf(p.getDisplayFieldValue("saveTop"))) %>
<%= button(p, "cancelTop", String.valueOf(p.getDisplayFieldValue("cancelTop"))) %></p>
<table>
<tr><td>Filter name</td><td><jato:textField name="filterName" size="30"/></td></tr>
<tr><td>Status</td><td><%= select((ChoiceDisplayField) p.getChild("filterStatus")) %></td></tr>
<tr><td valign="top">Apply to</td><td>
<%= radio((DisplayField) p.getChild("conditionSelect"), "ALL", "0".equals(radioIndex)) %> All incoming messages<br>
<jato:content name="SpamDetect"><%= radio((DisplayField) p.getChild("conditionSelect"), "SPAM", "1".equals(radioIndex)) %> Messages detected as spam<br></jato:content>
<%= radio((DisplayField) p.getChild("conditionSelect"), "HEADER", "2".equals(radioIndex)) %> Messages that match
<%= select((ChoiceDisplayField) p.getChild("anyallSelect")) %> of these conditions:
<table>
<tr><td>Sender</td><td><%= select((ChoiceDisplayField) p.getChild("oprSender")) %></td><td><jato:textField name="senderText"/></td></tr>
<tr><td>Recipient</td><td><%= select((ChoiceDisplayField) p.getChild("oprRecip")) %></td><td><jato:textField name="recipientText"/></td></tr>
<tr><td>Subject</td><td><%= select((ChoiceDisplayField) p.getChild("oprSubject")) %></td><td><jato:textField name="subjectText"/></td></tr>
</table>
<input type="button" value="<%= attr(p.getDisplayFieldValue("advCond")) %>"
 onclick="window.open('<%= request.getContextPath() %>/base/AdvFilterConditionMain', 'advCond', 'width=500,height=400')">
</td></tr>
<tr><td valign="top">Actions</td><td>
<%= checkBox((BooleanDisplayField) p.getChild("fileFolderAction"), "File message to folder:") %> File the message to the folder
<input type="text" name="<%= p.getChild("selFolder").getQualifiedName() %>" value="<%= "initval".equals(folder) ? "" : attr(folder) %>">
<%= checkBox((BooleanDisplayField) p.getChild("keepCopy1"), "Keep Copy1") %> Keep a copy<br>
<%= checkBox((BooleanDisplayField) p.getChild("fwdEmailAction"), "Forward to email:") %> Forward the message to
<jato:textField name="emailAddr"/>
<%= checkBox((BooleanDisplayField) p.getChild("keepCopy2"), "Keep Copy2") %> Keep a copy<br>
<%= checkBox((BooleanDisplayField) p.getChild("discardAction"), "Discard message") %> Discard the message<br>
<input type="button" value="<%= attr(p.getDisplayFieldValue("advAct")) %>"
 onclick="window.open('<%= request.getContextPath() %>/base/AdvFilterActionMain', 'advAct', 'width=500,height=300')">
</td></tr>
</table>
<%= hidden(p, "radioIndex") %><%= hidden(p, "displayDupAlert") %>
<p><%= button(p, "saveBottom", String.valueOf(p.getDisplayFieldValue("saveBottom"))) %>
<%= button(p, "cancelBottom", String.valueOf(p.getDisplayFieldValue("cancelBottom"))) %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
