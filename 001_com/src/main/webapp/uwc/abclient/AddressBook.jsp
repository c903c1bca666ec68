<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.sun.uwc.common.UWCApplicationHelper" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%-- /abclient/AddressBook: the address book frame page, the masthead above the address book UI
     (XSLUIEngineServlet at ab.host, ab.port and ab.appcontextpath of uwcconfig.properties). --%>
<jato:useViewBean className="com.sun.uwc.abclient.AddressBookViewBean">
<html>
<head><title>Address Book</title></head>
<frameset rows="80,*">
  <frame name="banner" src="<%= request.getContextPath() %>/base/ABBanner">
  <frame name="addressbook" src="<%= UWCApplicationHelper.getABURL() %>/search.xml">
</frameset>
</html>
</jato:useViewBean>
