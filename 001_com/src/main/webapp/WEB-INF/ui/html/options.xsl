<?xml version="1.0" encoding="UTF-8"?>
<!-- Save the display options into the profile entry named after the profile book. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/options">
    <xsl:variable name="layout" select="profile/xmlprofile/layoutinfo"/>
    <html>
      <head><title>Options</title></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1>Options</h1>
        <xsl:if test="/options/@uiaction = 'saveoptions'"><p>Options saved.</p></xsl:if>
        <form method="post" action="options.xml{$s}">
          <input type="hidden" name="prefix" value="op_"/>
          <input type="hidden" name="op_entrytype" value="profileinfo"/>
          <input type="hidden" name="op_displayname" value="{(//book/entry/displayname)[1]}"/>
          Entries per page <input type="text" name="op_entriesperpage" size="3">
            <xsl:attribute name="value"><xsl:value-of select="($layout/@entriesperpage | $layout/entriesperpage)[1]"/></xsl:attribute>
          </input>
          Sort by <select name="op_sortby">
            <option value="+entry/displayname"><xsl:if test="$layout/sortby = '+entry/displayname'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>name</option>
            <option value="+email"><xsl:if test="$layout/sortby = '+email'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>e-mail</option>
          </select>
          <button type="submit" name="myaction" value="saveoptions">Save</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
