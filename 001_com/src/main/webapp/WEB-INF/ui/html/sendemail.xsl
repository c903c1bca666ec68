<?xml version="1.0" encoding="UTF-8"?>
<!-- Hands the e-mail addresses of the checked entries to the webmail compose page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/compose">
    <xsl:variable name="to">
      <xsl:for-each select="bookentries/bookentry/*/email">
        <xsl:if test="position() &gt; 1">,</xsl:if>
        <xsl:value-of select="."/>
      </xsl:for-each>
    </xsl:variable>
    <xsl:variable name="url" select="concat(usersession/@mailurl, '?argv=view=compose&amp;argv=laurel=on&amp;argv=to=', $to)"/>
    <html>
      <head>
        <title>Send mail</title>
        <meta http-equiv="refresh" content="0; url={$url}"/>
      </head>
      <body>
        <p><a href="{$url}">Write to <xsl:value-of select="$to"/></a></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
