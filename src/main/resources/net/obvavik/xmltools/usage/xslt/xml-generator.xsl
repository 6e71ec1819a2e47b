<?xml version="1.0" encoding="utf-8"?>
<!--
  Usage report (usage_report.xml) to XML, by the "version" parameter.
  document: the report regrouped by document, each document uriid with the elements found in it:
    <report title files-parsed elements-found><documents>
      <document uriid><element name occurrence/>*</document>*
    </documents></report>
  full (or no version, or any other version): the whole report as it is.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="utf-8" indent="yes"/>
  <xsl:param name="version"/>

  <xsl:key name="document" match="/report/elements/element/document" use="@uriid"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="$version = 'document'">
        <xsl:apply-templates select="report" mode="document"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy-of select="node()"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="report" mode="document">
    <report>
      <xsl:copy-of select="@*"/>
      <documents>
        <xsl:for-each select="elements/element/document[generate-id() = generate-id(key('document', @uriid)[1])]">
          <xsl:sort select="@uriid" data-type="number"/>
          <document uriid="{@uriid}">
            <xsl:for-each select="key('document', @uriid)">
              <element name="{../@name}" occurrence="{@occurrence}"/>
            </xsl:for-each>
          </document>
        </xsl:for-each>
      </documents>
    </report>
  </xsl:template>
</xsl:stylesheet>
