<?xml version="1.0" encoding="UTF-8"?>
<!-- A group: change it and remove the checked members, add the checked contacts, delete it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/groupview">
    <xsl:variable name="g" select="bookentry/group"/>
    <xsl:variable name="id" select="$g/entry/@entryID"/>
    <xsl:variable name="bookid" select="$g/memberofbook[1]"/>
    <html>
      <head><title>Group</title><xsl:call-template name="joinscript"/></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$g/entry/displayname"/></h1>
        <p>Member of:
          <xsl:for-each select="groupmembership/group">
            <xsl:call-template name="entrylink"><xsl:with-param name="bookid" select="$bookid"/></xsl:call-template>
            <xsl:text> </xsl:text>
          </xsl:for-each>
        </p>
        <form method="post" action="group.xml{$s}" onsubmit="return join(this, 'member', 'idstormv', ';')">
          <input type="hidden" name="bookid" value="{$bookid}"/>
          <input type="hidden" name="entryid" value="{$id}"/>
          <input type="hidden" name="prefix" value="gr_"/>
          <input type="hidden" name="gr_entrytype" value="group"/>
          <xsl:for-each select="$g/memberofbook">
            <input type="hidden" name="gr_memberofbook" value="{.}"/>
          </xsl:for-each>
          <xsl:for-each select="$g/memberofgroup">
            <input type="hidden" name="gr_memberofgroup" value="{.}"/>
          </xsl:for-each>
          <input type="hidden" name="idstoadd" value=""/>
          <input type="hidden" name="idstormv" value=""/>
          <table>
            <tr><td>Name</td><td><input type="text" name="gr_displayname" value="{$g/entry/displayname}"/></td></tr>
            <tr><td>E-mail</td><td><input type="text" name="gr_email" value="{$g/email}"/></td></tr>
            <tr><td>Notes</td><td><input type="text" name="gr_description" value="{$g/description}"/></td></tr>
          </table>
          <p>Members (check to remove)</p>
          <xsl:for-each select="groupmembers/*">
            <input type="checkbox" name="member" value="{entry/@entryID}"/>
            <xsl:call-template name="entrylink"><xsl:with-param name="bookid" select="$bookid"/></xsl:call-template>
            <xsl:text> </xsl:text><xsl:value-of select="email"/><br/>
          </xsl:for-each>
          <button type="submit" name="myaction" value="modifygroup">Save</button>
        </form>
        <form method="post" action="group.xml{$s}" onsubmit="return join(this, 'candidate', 'idstoadd', ';')">
          <input type="hidden" name="bookid" value="{$bookid}"/>
          <input type="hidden" name="entryid" value="{$id}"/>
          <input type="hidden" name="idstoadd" value=""/>
          <p>Add members</p>
          <xsl:for-each select="search/searchresult/abperson[not(memberofgroup = $id)]">
            <input type="checkbox" name="candidate" value="{entry/@entryID}"/>
            <xsl:value-of select="entry/displayname"/><br/>
          </xsl:for-each>
          <button type="submit" name="myaction" value="addgroupmembers">Add</button>
        </form>
        <form method="post" action="search.xml{$s}">
          <input type="hidden" name="bookid" value="{$bookid}"/>
          <input type="hidden" name="entryid" value="{$id}"/>
          <input type="hidden" name="stopsearch" value="1"/>
          <button type="submit" name="myaction" value="deleteentry">Delete group</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
