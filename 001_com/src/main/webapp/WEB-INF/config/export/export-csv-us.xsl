<?xml version="1.0" encoding="UTF-8"?>
<!-- CSV export, US column names: the contacts of a <searchresult>, one line each, with the
     columns the CSV import reads -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/searchresult">
    <xsl:text>Name,First Name,Last Name,E-mail,Phone,Company&#10;</xsl:text>
    <xsl:for-each select="abperson">
      <xsl:call-template name="value"><xsl:with-param name="v" select="entry/displayname"/></xsl:call-template>
      <xsl:text>,</xsl:text>
      <xsl:call-template name="value"><xsl:with-param name="v" select="givenname"/></xsl:call-template>
      <xsl:text>,</xsl:text>
      <xsl:call-template name="value"><xsl:with-param name="v" select="surname"/></xsl:call-template>
      <xsl:text>,</xsl:text>
      <xsl:call-template name="value"><xsl:with-param name="v" select="email"/></xsl:call-template>
      <xsl:text>,</xsl:text>
      <xsl:call-template name="value"><xsl:with-param name="v" select="phone"/></xsl:call-template>
      <xsl:text>,</xsl:text>
      <xsl:call-template name="value"><xsl:with-param name="v" select="company"/></xsl:call-template>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>

  <!-- a value in double quotes -->
  <xsl:template name="value">
    <xsl:param name="v"/>
    <xsl:if test="string($v)">
      <xsl:text>"</xsl:text><xsl:value-of select="$v"/><xsl:text>"</xsl:text>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
