<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /base/MailPreferencesSieve: the mail filters; a filter chosen in the list is shown below it.
     Move Up/Down reorder the list here; Save sends the new orders (accList) with filterSelect. --%>
<jato:useViewBean className="com.sun.uwc.MailPreferencesSieveViewBean">
<% ContainerViewBase p = (ContainerViewBase) pageContext.getAttribute("MailPreferencesSieve");
   ChoiceDisplayField list = (ChoiceDisplayField) p.getChild("filterList");
   Choice[] filters = list.getChoices() == null ? new Choice[0] : list.getChoices();
   int selPos = p.getDisplayFieldIntValue("selPos"); %>
<html>
<head><title>Filters</title>
<script type="text/javascript">
var sieveOrders = [<% for (int i = 0; i < filters.length; i++) { %><%= i > 0 ? "," : "" %>"<%= attr(filters[i].getValue()) %>"<% } %>];
function sieveField(f, name) { return f.elements['MailPreferencesSieve.' + name]; }
function sieveShow(f) {
    sieveField(f, 'selPos').value = sieveField(f, 'filterList').selectedIndex;
    f.submit();
}
// each listed filter gets the number of its new place (a disabled one keeps its minus sign)
function sieveMove(f, step) {
    var l = sieveField(f, 'filterList'), i = l.selectedIndex, j = i + step;
    if (i < 0 || j < 0 || j >= l.options.length) return;
    var o = l.options[i];
    l.remove(i);
    l.add(o, j < l.options.length ? l.options[j] : null);
    var acc = [];
    for (var k = 0; k < sieveOrders.length; k++)
        for (var n = 0; n < l.options.length; n++)
            if (l.options[n].value == sieveOrders[k]) acc.push((sieveOrders[k].charAt(0) == '-' ? '-' : '') + (n + 1));
    sieveField(f, 'accList').value = acc.join(',');
    sieveField(f, 'dirtyBit').value = 'true';
}
function sieveSave(f) {
    sieveField(f, 'fromSaveButton').value = 'true';
    sieveField(f, 'selPos').value = Math.max(sieveField(f, 'filterList').selectedIndex, 0);
}
</script>
</head>
<body>
<jato:containerView name="MasterHead"><%@ include file="/uwc/common/masthead.jspf" %></jato:containerView>
<%@ include file="/uwc/common/optionstabs.jspf" %>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<p><jato:text name="filterListDesc"/></p>
<form method="post" action="<%= request.getContextPath() %>/base/MailPreferencesSieve">
<p><input type="submit" value="<%= attr(p.getDisplayFieldValue("saveTop")) %>" onclick="sieveSave(this.form)"></p>
<table><tr><td>
<select name="MailPreferencesSieve.filterList" size="8" onchange="sieveShow(this.form)">
<% for (int i = 0; i < filters.length; i++) { %><option value="<%= attr(filters[i].getValue()) %>"<%= i == selPos ? " selected" : "" %>><%= HtmlUtil.escape(filters[i].getLabel()) %></option>
<% } %></select></td>
<td><input type="button" value="<%= attr(p.getDisplayFieldValue("moveUp")) %>" onclick="sieveMove(this.form, -1)"><br>
<input type="button" value="<%= attr(p.getDisplayFieldValue("moveDn")) %>" onclick="sieveMove(this.form, 1)"></td></tr></table>
<input type="hidden" name="MailPreferencesSieve.filterSelect" value="">
<%= hidden(p, "selPos") %><%= hidden(p, "accList") %><%= hidden(p, "fromSaveButton") %><%= hidden(p, "dirtyBit") %>
<%= hidden(p, "saveSieveList") %><%= hidden(p, "errAlert") %>
<p><input type="submit" value="<%= attr(p.getDisplayFieldValue("saveBottom")) %>" onclick="sieveSave(this.form)"></p>
<jato:pageSession/>
</form>
<form method="post" action="<%= request.getContextPath() %>/base/MailPreferencesSieve">
<p><%= button(p, "newButton", String.valueOf(p.getDisplayFieldValue("newButton"))) %>
<%= button(p, "editButton", String.valueOf(p.getDisplayFieldValue("editButton"))) %>
<%= button(p, "delButton", String.valueOf(p.getDisplayFieldValue("delButton"))) %></p>
<jato:pageSession/>
</form>
<h3><jato:text name="filterPrvTitle"/></h3>
<p><jato:text name="disabledFilterMsg"/></p>
<p><jato:text name="cond1Name"/> <jato:text name="cond1Val"/></p>
<jato:containerView name="filterConditionTiled1">
<% TiledViewBase conditions = (TiledViewBase) pageContext.getAttribute("filterConditionTiled1");
   conditions.resetTileIndex();
   while (conditions.nextTile()) { %><p><jato:text name="andOrLabel"/> <jato:text name="condName"/> <jato:text name="condVal"/></p>
<% } %></jato:containerView>
<jato:content name="TimedMsg"><p><jato:text name="timeDesc"/></p></jato:content>
<ul>
<jato:containerView name="filterActionTiled1">
<% TiledViewBase actions = (TiledViewBase) pageContext.getAttribute("filterActionTiled1");
   actions.resetTileIndex();
   while (actions.nextTile()) { %><li><jato:text name="cmd"/> <jato:text name="arg"/></li>
<% } %></jato:containerView>
</ul>
</body>
</html>
</jato:useViewBean>
