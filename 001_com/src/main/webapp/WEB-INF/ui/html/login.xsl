<?xml version="1.0" encoding="UTF-8"?>
<!-- Sign in through the portal login, which then returns to the page asked for. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/login">
    <html>
      <head><title>Address Book: sign in</title></head>
      <body>
        <h1>Please sign in</h1>
        <form method="post" action="{@contexturi}/auth">
          <input type="hidden" name="fromlogin" value="true"/>
          <input type="hidden" name="gotoUri" value="{xslui/@requestURI}"/>
          User <input type="text" name="username"/>
          Password <input type="password" name="password"/>
          <button type="submit">Sign in</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
