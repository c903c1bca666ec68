<?xml version="1.0" encoding="UTF-8"?>
<!-- The contact list: search, sort and page it; open, delete, copy or mail the checked entries;
     export the book. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/contacts">
    <xsl:variable name="r" select="pagedsearch/searchresult"/>
    <xsl:variable name="bookid" select="$r/@bookid"/>
    <html>
      <head><title>Address Book</title></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="booklist/book[entry/@entryID = $bookid]/entry/displayname"/></h1>

        <form method="get" action="search.xml{$s}">
          <input type="hidden" name="bookid" value="{$bookid}"/>
          <input type="hidden" name="stopsearch" value="1"/>
          Search <input type="text" name="filter" size="40" value="{$r/@filter}"/>
          (e.g. entry/displayname=ann* or email=*@example.com)
          Sort by <select name="sortby">
            <option value="+entry/displayname"><xsl:if test="$r/@sortby = '+entry/displayname'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>name</option>
            <option value="-entry/displayname"><xsl:if test="$r/@sortby = '-entry/displayname'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>name, descending</option>
            <option value="+email"><xsl:if test="$r/@sortby = '+email'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>e-mail</option>
            <option value="-email"><xsl:if test="$r/@sortby = '-email'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>e-mail, descending</option>
          </select>
          Per page <input type="text" name="entriesperpage" size="3" value="{$r/@entriesperpage}"/>
          <button type="submit">Search</button>
        </form>

        <form method="post" action="search.xml{$s}">
          <input type="hidden" name="bookid" value="{$bookid}"/>
          <input type="hidden" name="actionbookid" value="{$bookid}"/>
          <input type="hidden" name="stopsearch" value="1"/>
          <table>
            <tr><th></th><th>Name</th><th>E-mail</th><th>Phone</th></tr>
            <xsl:for-each select="$r/*">
              <tr>
                <td>
                  <input type="checkbox" name="selectedentry" value="{entry/@entryID}"/>
                  <input type="hidden" name="id_{entry/@entryID}_bookid" value="{$bookid}"/>
                </td>
                <td><xsl:call-template name="entrylink"><xsl:with-param name="bookid" select="$bookid"/></xsl:call-template></td>
                <td><xsl:value-of select="email"/></td>
                <td><xsl:value-of select="phone"/></td>
              </tr>
            </xsl:for-each>
          </table>
          <p>
            <xsl:value-of select="$r/@firstentry"/>-<xsl:value-of select="$r/@lastentry"/>
            of <xsl:value-of select="$r/@totalentries"/>
            <xsl:if test="$r/@firstentry &gt; 1">
              <xsl:text> </xsl:text>
              <a href="search.xml{$s}?bookid={$bookid}&amp;searchid={$r/@searchid}&amp;firstentry={$r/@firstentry - $r/@entriesperpage}">Previous</a>
            </xsl:if>
            <xsl:if test="$r/@lastentry &lt; $r/@totalentries">
              <xsl:text> </xsl:text>
              <a href="search.xml{$s}?bookid={$bookid}&amp;searchid={$r/@searchid}&amp;firstentry={$r/@lastentry + 1}">Next</a>
            </xsl:if>
          </p>
          <button type="submit" name="myaction" value="deleteentries">Delete</button>
          <button type="submit" name="myaction" value="copyentries">Copy to my default book</button>
          <button type="submit" name="myaction" value="sendemail">Send mail</button>
        </form>

        <p>
          Export:
          <a href="exportldif.xml{$s}?bookid={$bookid}">LDIF</a> |
          <a href="exportcsv.xml{$s}?bookid={$bookid}">CSV</a> |
          <a href="exportvcard.xml{$s}?bookid={$bookid}">vCard</a>
        </p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
