<?xml version="1.0" encoding="UTF-8"?>
<!-- A new group with the checked contacts as members. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/newgroup">
    <xsl:variable name="e" select="entrycontext/group"/>
    <xsl:variable name="bookid" select="search/searchresult/@bookid"/>
    <html>
      <head><title>New group</title><xsl:call-template name="joinscript"/></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1>New group</h1>
        <form method="post" action="search.xml{$s}" onsubmit="return join(this, 'member', 'idstoadd', ';')">
          <input type="hidden" name="stopsearch" value="1"/>
          <input type="hidden" name="bookid" value="{$bookid}"/>
          <input type="hidden" name="prefix" value="gr_"/>
          <input type="hidden" name="gr_entrytype" value="group"/>
          <input type="hidden" name="gr_memberofbook" value="{$bookid}"/>
          <input type="hidden" name="idstoadd" value=""/>
          <table>
            <tr><td>Name</td><td><input type="text" name="gr_displayname" value="{$e/entry/displayname}"/></td></tr>
            <tr><td>E-mail</td><td><input type="text" name="gr_email" value="{$e/email}"/></td></tr>
            <tr><td>Notes</td><td><input type="text" name="gr_description" value="{$e/description}"/></td></tr>
          </table>
          <p>Members</p>
          <xsl:for-each select="search/searchresult/abperson">
            <input type="checkbox" name="member" value="{entry/@entryID}"/>
            <xsl:value-of select="entry/displayname"/><br/>
          </xsl:for-each>
          <button type="submit" name="myaction" value="addgroup">Add</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
