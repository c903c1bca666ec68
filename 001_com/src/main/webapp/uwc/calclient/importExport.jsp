<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/ImportExport: import an iCalendar or XML file (the upload importFile, read by
     MultipartFormServletFilter) into a calendar, or export a calendar, all of it or a date range.
     Action carries submitType import or export. --%>
<jato:useViewBean className="com.sun.uwc.calclient.ImportExportViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("ImportExport"); %>
<html>
<head><title>Import/Export</title></head>
<body>
<h1>Import/Export</h1>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="/calclient/ImportExport" enctype="multipart/form-data">
<input type="hidden" name="submitType" value="import">
<%= hidden(bean, "importSuccess") %>
<h2>Import</h2>
<table>
<tr><td>File</td><td><input type="file" name="importFile"> <uwc:comboBox name="importFormat"/></td></tr>
<tr><td>Into</td><td><uwc:comboBox name="importCalendarMenu"/></td></tr>
<tr><td>Events</td><td><jato:radioButtons name="importRange"/> all, or from
<uwc:comboBox name="importStartMonthNum"/> <uwc:comboBox name="importStartDayNum"/> <uwc:comboBox name="importStartYearNum"/> to
<uwc:comboBox name="importEndMonthNum"/> <uwc:comboBox name="importEndDayNum"/> <uwc:comboBox name="importEndYearNum"/></td></tr>
</table>
<p><%= button(bean, "Action", "Import") %></p>
<jato:pageSession/>
</form>
<form method="post" action="/calclient/ImportExport">
<input type="hidden" name="submitType" value="export">
<h2>Export</h2>
<table>
<tr><td>Calendar</td><td><uwc:comboBox name="exportCalendarMenu"/> as <uwc:comboBox name="exportFormat"/></td></tr>
<tr><td>Events</td><td><jato:radioButtons name="exportRange"/> all, or from
<uwc:comboBox name="exportStartMonthNum"/> <uwc:comboBox name="exportStartDayNum"/> <uwc:comboBox name="exportStartYearNum"/> to
<uwc:comboBox name="exportEndMonthNum"/> <uwc:comboBox name="exportEndDayNum"/> <uwc:comboBox name="exportEndYearNum"/></td></tr>
</table>
<p><%= button(bean, "Action", "Export") %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
