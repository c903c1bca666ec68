<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/VAlarmTest (page PageletTest): a test page of the reminders pane reached by its
     URL only: Save builds the reminder and shows it, Export keeps the pane in the page session. --%>
<jato:useViewBean className="com.sun.uwc.calclient.VAlarmTestViewBean">
<% ContainerView bean = (ContainerView) pageContext.getAttribute("PageletTest"); %>
<html>
<head><title>Reminder test</title></head>
<body>
<jato:containerView name="errorPlugin"><%@ include file="/uwc/common/errorplugin.jspf" %></jato:containerView>
<form method="post" action="/calclient/VAlarmTest">
<jato:containerView name="reminder" id="RemindersPane"><%@ include file="remindersPane.jspf" %></jato:containerView>
<pre><jato:text name="valarm"/></pre>
<p><%= button(bean, "Save", "Save") %> <%= button(bean, "Export", "Export") %></p>
<jato:pageSession/>
</form>
</body>
</html>
</jato:useViewBean>
