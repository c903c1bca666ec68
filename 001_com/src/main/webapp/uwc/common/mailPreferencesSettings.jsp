<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/MailPreferencesSettings: deleted messages, folders, signing, forwarding, replies. --%>
<jato:useViewBean className="com.sun.uwc.MailPreferencesSettingsViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("MailPreferencesSettings");
   String del = String.valueOf(p.getDisplayFieldValue("deleteFromFolder"));
   StringBuffer fwd = new StringBuffer();
   Option[] fwdOptions = ((ListBox) p.getChild("forwardList")).getOptions().toOptionArray();
   for (int i = 0; i < fwdOptions.length; i++) {
       if (fwdOptions[i].getValue().length() > 0) {
           fwd.append(fwd.length() > 0 ? "," : "").append(fwdOptions[i].getValue());
       }
   } %>
<html>
<head><title>Mail Settings</title>
<script type="text/javascript">
// the forwarding list is edited here; its addresses go to the server joined in emailAddresses
function fwdSync(f) {
    var l = f.elements['MailPreferencesSettings.forwardList'], a = [];
    for (var i = 0; i < l.options.length; i++) if (l.options[i].value) a.push(l.options[i].value);
    f.elements['MailPreferencesSettings.emailAddresses'].value = a.join(',');
}
function fwdAdd(f) {
    var t = f.elements['MailPreferencesSettings.forwardEmail'];
    if (t.value) f.elements['MailPreferencesSettings.forwardList'].options.add(new Option(t.value, t.value));
    t.value = '';
    fwdSync(f);
}
function fwdRemove(f) {
    var l = f.elements['MailPreferencesSettings.forwardList'];
    for (var i = l.options.length - 1; i >= 0; i--) if (l.options[i].selected) l.remove(i);
    fwdSync(f);
}
</script>
</head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="<%= request.getContextPath() %>/base/MailPreferencesSettings">
<p><%= button(p, "savetop", String.valueOf(p.getDisplayFieldValue("savetop"))) %></p>
<table>
<tr><td>Deleted messages</td>
<td><input type="radio" name="MailPreferencesSettings.deleteFromFolder" value="Y"<%= "Y".equals(del) ? " checked" : "" %>>
Move to the folder <jato:textField name="deleteFolder"/> <%= checkBox(p, "emptyOnLogout") %> Empty it at logout<br>
<input type="radio" name="MailPreferencesSettings.deleteFromFolder" value="N"<%= "N".equals(del) ? " checked" : "" %>>
Mark as deleted <%= checkBox(p, "removeOnLogout") %> Remove them at logout</td></tr>
<tr><td>Sent messages</td><td><%= checkBox(p, "sentStatus") %> Save in the folder <jato:textField name="sentMessages"/></td></tr>
<tr><td>Drafts</td><td>Save in the folder <jato:textField name="draftMessages"/></td></tr>
<tr><td>Signing certificate</td><td><jato:textField name="cert"/>
<%= checkBox(p, "signAll") %> Sign all messages <%= checkBox(p, "encryptAll") %> Encrypt all messages</td></tr>
<tr><td>Forwarding</td><td><%= checkBox(p, "enabledForward") %> Forward incoming messages to these addresses
<%= checkBox(p, "dontLeaveCopy") %> Do not keep a copy<br>
<jato:textField name="forwardEmail"/>
<input type="button" value="<%= attr(p.getDisplayFieldValue("add")) %>" onclick="fwdAdd(this.form)"><br>
<uwc:comboBox name="forwardList"/>
<input type="button" value="<%= attr(p.getDisplayFieldValue("remove")) %>" onclick="fwdRemove(this.form)">
<input type="hidden" name="MailPreferencesSettings.emailAddresses" value="<%= attr(fwd) %>"></td></tr>
<tr><td>Replies</td><td><%= checkBox(p, "includeMessage") %> Include the original message</td></tr>
</table>
<p><%= button(p, "savebottom", String.valueOf(p.getDisplayFieldValue("savebottom"))) %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
