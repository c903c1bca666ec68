<?xml version="1.0" encoding="UTF-8"?>
<!-- The address books: open one, add one, rename or delete one (not the default one). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/books">
    <html>
      <head><title>Address books</title></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1>Address books</h1>
        <form method="post" action="search.xml{$s}">
          <input type="hidden" name="stopsearch" value="1"/>
          <xsl:for-each select="booklist/book">
            <input type="radio" name="bookid" value="{entry/@entryID}"/>
            <xsl:value-of select="entry/displayname"/><br/>
          </xsl:for-each>
          <button type="submit" name="myaction" value="switchab">Open</button>
        </form>
        <xsl:for-each select="booklist/book">
          <form method="post" action="books.xml{$s}">
            <input type="hidden" name="entryid" value="{entry/@entryID}"/>
            <input type="hidden" name="prefix" value="bk_"/>
            <input type="hidden" name="bk_entrytype" value="book"/>
            <input type="text" name="bk_displayname" value="{entry/displayname}"/>
            <input type="hidden" name="bk_description" value="{description}"/>
            <button type="submit" name="myaction" value="modifybook">Rename</button>
            <xsl:if test="not(entry/@entryID = /books/search/searchresult/@bookid)">
              <button type="submit" name="myaction" value="deletebook">Delete</button>
            </xsl:if>
          </form>
        </xsl:for-each>
        <form method="post" action="books.xml{$s}">
          <input type="hidden" name="prefix" value="bk_"/>
          <input type="hidden" name="bk_entrytype" value="book"/>
          New address book <input type="text" name="bk_displayname"/>
          Description <input type="text" name="bk_description"/>
          <button type="submit" name="myaction" value="addbook">Add</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
