<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- Login form, shown by the auth servlet (/auth) when there is no session. It posts back to
     /auth, where LDAPAuthFilter checks the user (IdentitySSOAuthFilter, with authOnly, when identity
     login is on); a failed check shows this page again with the error the filter set. --%>
<%
    String action = request.getContextPath() + "/auth";
    if ("true".equals(request.getAttribute("sslAuth"))) {
        action = "https://" + request.getServerName() + ":" + request.getAttribute("sslPort") + action;
    }
    String gotoUri = request.getParameter("gotoUri");
    String domain = (String) request.getAttribute("defaultdomain");
    boolean failed = request.getAttribute("autherror") != null
        || request.getAttribute("authcredentialserror") != null;
%>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<% if (failed) { %>
<p class="error">Login failed: the user name or the password is wrong.</p>
<% } %>
<form method="post" action="<%= attr(action) %>">
  <input type="hidden" name="fromlogin" value="true">
  <% if (request.getAttribute("identityURL") != null) { %><input type="hidden" name="authOnly" value="true"><% } %>
  <% if (gotoUri != null) { %><input type="hidden" name="gotoUri" value="<%= attr(gotoUri) %>"><% } %>
  <p>User name: <input type="text" name="username" size="30"><% if (domain != null) { %> (domain <%= attr(domain) %>)<% } %></p>
  <p>Password: <input type="password" name="password" size="30"></p>
  <p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
