<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- Shown by LDAPAuthFilter when the directory reports the password as expired. The new
     password is posted with the old credentials to /auth, which sets it and logs the user in. --%>
<%
    String uid = (String) request.getAttribute("authuid");
    String gotoUri = request.getParameter("gotoUri");
%>
<html>
<head><title>Change Password</title></head>
<body>
<h1>Your password has expired</h1>
<% if (request.getAttribute("authpasswordmatcherror") != null) { %>
<p class="error">The new password and its confirmation differ.</p>
<% } else if (request.getAttribute("authcredentialserror") != null) { %>
<p class="error">The password could not be changed.</p>
<% } else if (request.getAttribute("autherror") != null) { %>
<p class="error">Enter the new password twice.</p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/auth">
  <input type="hidden" name="fromlogin" value="true">
  <input type="hidden" name="username" value="<%= attr(uid) %>">
  <% if (gotoUri != null) { %><input type="hidden" name="gotoUri" value="<%= attr(gotoUri) %>"><% } %>
  <p>User name: <%= attr(uid) %></p>
  <p>Current password: <input type="password" name="password" size="30"></p>
  <p>New password: <input type="password" name="newpassword" size="30"></p>
  <p>Confirm new password: <input type="password" name="confirmpassword" size="30"></p>
  <p><input type="submit" value="Change password"></p>
</form>
</body>
</html>
