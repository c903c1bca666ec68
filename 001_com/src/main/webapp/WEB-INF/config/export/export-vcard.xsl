<?xml version="1.0" encoding="UTF-8"?>
<!-- vCard 2.1 export: the contacts of a <searchresult>, one vCard each, with the fields the vCard
     import reads -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/searchresult">
    <xsl:for-each select="abperson">
      <xsl:text>BEGIN:VCARD&#13;&#10;VERSION:2.1&#13;&#10;N:</xsl:text>
      <xsl:value-of select="surname"/><xsl:text>;</xsl:text><xsl:value-of select="givenname"/>
      <xsl:text>&#13;&#10;FN:</xsl:text><xsl:value-of select="entry/displayname"/>
      <xsl:if test="company"><xsl:text>&#13;&#10;ORG:</xsl:text><xsl:value-of select="company"/></xsl:if>
      <xsl:if test="phone"><xsl:text>&#13;&#10;TEL;WORK;VOICE:</xsl:text><xsl:value-of select="phone"/></xsl:if>
      <xsl:if test="email"><xsl:text>&#13;&#10;EMAIL;PREF;INTERNET:</xsl:text><xsl:value-of select="email"/></xsl:if>
      <xsl:if test="description"><xsl:text>&#13;&#10;NOTE:</xsl:text><xsl:value-of select="description"/></xsl:if>
      <xsl:text>&#13;&#10;END:VCARD&#13;&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
