<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ taglib uri="/WEB-INF/uwc.tld" prefix="uwc" %>
<jato:useViewBean className="com.meltatra.jato.testapp.FormViewBean">
<html><body>
<p><jato:text name="greeting"/> (<%= request.getAttribute("shown") %>)</p>
<form method="post" action="/test/Form">
<jato:textField name="userName" size="20"/>
<uwc:comboBox name="color"/>
<jato:text name="secret"/>
<input type="submit" name="Form.send" value="Send">
<jato:pageSession/>
</form>
</body></html>
</jato:useViewBean>
