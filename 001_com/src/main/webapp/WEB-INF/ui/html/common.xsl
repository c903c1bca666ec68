<?xml version="1.0" encoding="UTF-8"?>
<!-- Parts every address book page uses: the menu, the messages of <errormessages>, a contact
     row and the script that joins checked boxes into one field. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <!-- what the servlet container appends to a URL to carry the session -->
  <xsl:variable name="s" select="/*/@sessionstring"/>

  <xsl:template name="menu">
    <p>
      <xsl:value-of select="//usersession/@displayname"/> |
      <a href="search.xml{$s}?stopsearch=1">Contacts</a> |
      <a href="books.xml{$s}">Address books</a> |
      <a href="addentry.xml{$s}">New contact</a> |
      <a href="addgroup.xml{$s}">New group</a> |
      <a href="import.xml{$s}">Import</a> |
      <xsl:choose>
        <!-- after a portal login the portal's address book options are the ones used -->
        <xsl:when test="//usersession/@integration">
          <a href="{/*/@contexturi}/base/ABPreferences" target="_top">Options</a>
        </xsl:when>
        <xsl:otherwise><a href="options.xml{$s}">Options</a></xsl:otherwise>
      </xsl:choose>
    </p>
    <xsl:apply-templates select="/*/errormessages"/>
  </xsl:template>

  <xsl:template match="errormessages">
    <ul class="messages">
      <xsl:for-each select="error">
        <li><xsl:call-template name="message"/></li>
      </xsl:for-each>
    </ul>
  </xsl:template>

  <!-- errtype 0: done, 1: warning, 2: error; errnum says what -->
  <xsl:template name="message">
    <xsl:choose>
      <xsl:when test="@errtype = 0 and @errnum = 1">Address book <xsl:value-of select="@displayname"/> added.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 2">Group <xsl:value-of select="@displayname"/> added.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 3">Contact <xsl:value-of select="@displayname"/> added to <xsl:value-of select="@booksdisplaynames"/>.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 4">Members added to <xsl:value-of select="@displayname"/>.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 5">Contact <xsl:value-of select="@displayname"/> deleted.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 6"><xsl:value-of select="@number"/> entries deleted, <xsl:value-of select="@failed"/> not deleted.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 9 and @nbcopied"><xsl:value-of select="@nbcopied"/> entries copied.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 9"><xsl:value-of select="@displayname"/> copied.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 10">Address book <xsl:value-of select="@displayname"/> deleted.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 11">Group updated.</xsl:when>
      <xsl:when test="@errtype = 0 and @errnum = 12">Contact <xsl:value-of select="@displayname"/> updated.</xsl:when>
      <xsl:when test="@errtype = 1 and @errnum = 13"><xsl:value-of select="@nbcopied"/> entries copied; groups are not copied.</xsl:when>
      <xsl:when test="@nbimported"><xsl:value-of select="@nbimported"/> entries imported (<xsl:value-of select="@importtype"/>).</xsl:when>
      <xsl:when test="@errnum = 129">Please fill in: <xsl:value-of select="field/@elementname"/>.</xsl:when>
      <xsl:when test="@errnum = 514">Missing: <xsl:for-each select="parameter"><xsl:value-of select="@paramname"/><xsl:text> </xsl:text></xsl:for-each></xsl:when>
      <xsl:otherwise>Error <xsl:value-of select="@errnum"/>: <xsl:value-of select="@rawmsg"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- the name of a contact or group, linked to its page -->
  <xsl:template name="entrylink">
    <xsl:param name="bookid"/>
    <xsl:variable name="page">
      <xsl:choose>
        <xsl:when test="self::group">group.xml</xsl:when>
        <xsl:otherwise>entry.xml</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <a href="{$page}{$s}?bookid={$bookid}&amp;entryid={entry/@entryID}">
      <xsl:value-of select="entry/displayname"/>
    </a>
  </xsl:template>

  <!-- before the form is sent, the values of its checked boxes named box go into its field
       named field, separated by sep -->
  <xsl:template name="joinscript">
    <script type="text/javascript">
      function join(form, box, field, sep) {
        var v = [];
        for (var i = 0; i &lt; form.elements.length; i++) {
          var e = form.elements[i];
          if (e.name == box &amp;&amp; e.checked) v.push(e.value);
        }
        form.elements[field].value = v.join(sep);
        return true;
      }
    </script>
  </xsl:template>
</xsl:stylesheet>
