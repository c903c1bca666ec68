<?xml version="1.0" encoding="UTF-8"?>
<!-- One contact: its fields and groups; edit, delete, copy it into a book, choose its books. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/contact">
    <xsl:variable name="e" select="bookentry/*"/>
    <xsl:variable name="id" select="$e/entry/@entryID"/>
    <xsl:variable name="bookid" select="$e/memberofbook[1]"/>
    <html>
      <head><title>Contact</title></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$e/entry/displayname"/></h1>
        <table>
          <tr><td>First name</td><td><xsl:value-of select="$e/givenname"/></td></tr>
          <tr><td>Last name</td><td><xsl:value-of select="$e/surname"/></td></tr>
          <tr><td>E-mail</td><td><xsl:value-of select="$e/email"/></td></tr>
          <tr><td>Phone</td><td><xsl:value-of select="$e/phone"/></td></tr>
          <tr><td>Company</td><td><xsl:value-of select="$e/company"/></td></tr>
          <tr><td>Notes</td><td><xsl:value-of select="$e/description"/></td></tr>
          <tr><td>Groups</td><td>
            <xsl:for-each select="groupmembership/group">
              <xsl:call-template name="entrylink"><xsl:with-param name="bookid" select="memberofbook[1]"/></xsl:call-template>
              <xsl:text> </xsl:text>
            </xsl:for-each>
          </td></tr>
          <tr><td>Address books</td><td>
            <xsl:for-each select="booklist/book[entry/@entryID = $e/memberofbook]">
              <xsl:value-of select="entry/displayname"/><xsl:text> </xsl:text>
            </xsl:for-each>
          </td></tr>
        </table>
        <p>
          <a href="editentry.xml{$s}?bookid={$bookid}&amp;entryid={$id}">Edit</a> |
          <a href="membership.xml{$s}?bookid={$bookid}&amp;entryid={$id}">Address books</a>
        </p>
        <form method="post" action="search.xml{$s}">
          <input type="hidden" name="bookid" value="{$bookid}"/>
          <input type="hidden" name="entryid" value="{$id}"/>
          <input type="hidden" name="stopsearch" value="1"/>
          <button type="submit" name="myaction" value="deleteentry">Delete</button>
        </form>
        <form method="post" action="search.xml{$s}">
          <input type="hidden" name="srcbookid" value="{$bookid}"/>
          <input type="hidden" name="entryid" value="{$id}"/>
          <input type="hidden" name="stopsearch" value="1"/>
          Copy into <select name="dstbookid">
            <xsl:for-each select="booklist/book">
              <option value="{entry/@entryID}"><xsl:value-of select="entry/displayname"/></option>
            </xsl:for-each>
          </select>
          <button type="submit" name="myaction" value="copyentry">Copy</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
