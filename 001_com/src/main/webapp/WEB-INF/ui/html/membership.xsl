<?xml version="1.0" encoding="UTF-8"?>
<!-- The books of an entry: the checked ones are kept or added, the others left. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/membership">
    <xsl:variable name="e" select="bookentry/*"/>
    <html>
      <head><title>Address books</title><xsl:call-template name="joinscript"/></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$e/entry/displayname"/>: address books</h1>
        <form method="post" action="entry.xml{$s}" onsubmit="return join(this, 'book', 'selectedbookid', ',')">
          <input type="hidden" name="bookid" value="{$e/memberofbook[1]}"/>
          <input type="hidden" name="prefix" value="m_"/>
          <input type="hidden" name="entryid" value="{$e/entry/@entryID}"/>
          <xsl:for-each select="$e/memberofbook">
            <input type="hidden" name="m_bookid" value="{.}"/>
          </xsl:for-each>
          <input type="hidden" name="selectedbookid" value=""/>
          <xsl:for-each select="booklist/book">
            <input type="checkbox" name="book" value="{entry/@entryID}">
              <xsl:if test="entry/@entryID = $e/memberofbook"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
            </input>
            <xsl:value-of select="entry/displayname"/><br/>
          </xsl:for-each>
          <button type="submit" name="myaction" value="updatemembership">Save</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
