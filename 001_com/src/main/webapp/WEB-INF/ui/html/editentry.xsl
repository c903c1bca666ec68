<?xml version="1.0" encoding="UTF-8"?>
<!-- Change a contact; its books and groups are sent back unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:include href="contactform.xsl"/>

  <xsl:template match="/editcontact">
    <!-- the fields sent, after a failed change, else the stored contact -->
    <xsl:variable name="e" select="(entrycontext/abperson | bookentry/abperson)[1]"/>
    <xsl:variable name="stored" select="bookentry/abperson"/>
    <html>
      <head><title>Edit contact</title></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1>Edit <xsl:value-of select="$stored/entry/displayname"/></h1>
        <form method="post" action="entry.xml{$s}">
          <input type="hidden" name="bookid" value="{$stored/memberofbook[1]}"/>
          <input type="hidden" name="entryid" value="{$stored/entry/@entryID}"/>
          <xsl:for-each select="$stored/memberofbook">
            <input type="hidden" name="ab_memberofbook" value="{.}"/>
          </xsl:for-each>
          <xsl:for-each select="$stored/memberofgroup">
            <input type="hidden" name="ab_memberofgroup" value="{.}"/>
          </xsl:for-each>
          <xsl:call-template name="contactfields"><xsl:with-param name="e" select="$e"/></xsl:call-template>
          <button type="submit" name="myaction" value="modifyentry">Save</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
