<?xml version="1.0" encoding="UTF-8"?>
<!-- Import an LDIF, CSV or vCard file into a book. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/importfile">
    <html>
      <head><title>Import</title></head>
      <body>
        <xsl:call-template name="menu"/>
        <h1>Import</h1>
        <form method="post" action="search.xml{$s}" enctype="multipart/form-data">
          <input type="hidden" name="myaction" value="import"/>
          <input type="hidden" name="stopsearch" value="1"/>
          File <input type="file" name="file"/>
          Format <select name="importformat">
            <option value="ldif">LDIF</option>
            <option value="csv">CSV</option>
            <option value="vcard">vCard</option>
          </select>
          Into <select name="bookid">
            <xsl:for-each select="booklist/book">
              <option value="{entry/@entryID}"><xsl:value-of select="entry/displayname"/></option>
            </xsl:for-each>
          </select>
          <button type="submit">Import</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
