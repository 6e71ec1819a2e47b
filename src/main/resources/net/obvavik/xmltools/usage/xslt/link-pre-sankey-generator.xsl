<?xml version="1.0" encoding="utf-8"?>
<!--
  Usage report (usage_report.xml) links to the flows that xslt/sankey-generator.xsl draws:
    <flows title><node id name/>*<flow source target value/>*</flows>
  A flow goes from a document uriid (doc_uriid) to a target uriid (target_doc_uriid, -1 when unresolved);
  its value is the number of links between the two. A node names a uriid: its title, else its file.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="utf-8" indent="yes"/>

  <xsl:key name="pair" match="/report/links/link" use="concat(@doc_uriid, ' ', @target_doc_uriid)"/>
  <xsl:key name="owner" match="/report/links/link" use="@doc_uriid"/>
  <xsl:key name="target" match="/report/links/link" use="@target_doc_uriid"/>

  <xsl:template match="/">
    <flows title="{report/@title}">
      <xsl:for-each select="report/links/link[generate-id() = generate-id(key('owner', @doc_uriid)[1])]">
        <node id="{@doc_uriid}" name="{@owner_title}">
          <xsl:if test="@owner_title = ''">
            <xsl:attribute name="name"><xsl:value-of select="@owner_file"/></xsl:attribute>
          </xsl:if>
        </node>
      </xsl:for-each>
      <xsl:for-each select="report/links/link[generate-id() = generate-id(key('target', @target_doc_uriid)[1])][not(key('owner', @target_doc_uriid))]">
        <node id="{@target_doc_uriid}" name="{@target_title}">
          <xsl:if test="@target_doc_uriid = '-1'">
            <xsl:attribute name="name">unresolved</xsl:attribute>
          </xsl:if>
          <xsl:if test="@target_title = '' and @target_doc_uriid != '-1'">
            <xsl:attribute name="name"><xsl:value-of select="@target_file"/></xsl:attribute>
          </xsl:if>
        </node>
      </xsl:for-each>
      <xsl:for-each select="report/links/link[generate-id() = generate-id(key('pair', concat(@doc_uriid, ' ', @target_doc_uriid))[1])]">
        <flow source="{@doc_uriid}" target="{@target_doc_uriid}" value="{count(key('pair', concat(@doc_uriid, ' ', @target_doc_uriid)))}"/>
      </xsl:for-each>
    </flows>
  </xsl:template>
</xsl:stylesheet>
