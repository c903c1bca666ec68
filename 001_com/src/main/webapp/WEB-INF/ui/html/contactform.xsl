<?xml version="1.0" encoding="UTF-8"?>
<!-- The fields of the contact form, ab_<field>, filled from the contact $e. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template name="contactfields">
    <xsl:param name="e"/>
    <input type="hidden" name="prefix" value="ab_"/>
    <input type="hidden" name="ab_entrytype" value="abperson"/>
    <table>
      <tr><td>Name</td><td><input type="text" name="ab_displayname" value="{$e/entry/displayname}"/></td></tr>
      <tr><td>First name</td><td><input type="text" name="ab_givenname" value="{$e/givenname}"/></td></tr>
      <tr><td>Last name</td><td><input type="text" name="ab_surname" value="{$e/surname}"/></td></tr>
      <tr><td>E-mail</td><td><input type="text" name="ab_email" value="{$e/email}"/></td></tr>
      <tr><td>Phone</td><td><input type="text" name="ab_phone" value="{$e/phone}"/></td></tr>
      <tr><td>Company</td><td><input type="text" name="ab_company" value="{$e/company}"/></td></tr>
      <tr><td>Notes</td><td><input type="text" name="ab_description" value="{$e/description}"/></td></tr>
    </table>
  </xsl:template>
</xsl:stylesheet>
