<?xml version="1.0" encoding="UTF-8"?>
<!-- The failure, and the way back to the contacts. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/error">
    <html>
      <head><title>Address Book: error</title></head>
      <body>
        <h1>The address book could not do this.</h1>
        <xsl:apply-templates select="errormessages"/>
        <p><a href="search.xml{$s}?stopsearch=1">Back to the contacts</a></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
