<?xml version="1.0" encoding="UTF-8"?>
<!-- A new contact, in the checked books. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:include href="contactform.xsl"/>

  <xsl:template match="/newcontact">
    <html>
      <head><title>New contact</title></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1>New contact</h1>
        <form method="post" action="search.xml{$s}">
          <input type="hidden" name="stopsearch" value="1"/>
          <xsl:call-template name="contactfields"><xsl:with-param name="e" select="entrycontext/abperson"/></xsl:call-template>
          <p>In
            <xsl:for-each select="booklist/book">
              <input type="checkbox" name="ab_memberofbook" value="{entry/@entryID}">
                <xsl:if test="position() = 1"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
              </input>
              <xsl:value-of select="entry/displayname"/><xsl:text> </xsl:text>
            </xsl:for-each>
          </p>
          <button type="submit" name="myaction" value="addentry">Add</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
