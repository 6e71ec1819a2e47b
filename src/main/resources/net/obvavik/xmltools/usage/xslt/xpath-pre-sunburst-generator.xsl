<?xml version="1.0" encoding="utf-8"?>
<!--
  Usage report (usage_report.xml) xpaths to the tree that xslt/sunburst-generator.xsl draws:
    <tree title><node name value>...nested node...</node>*</tree>
  The children of the xpath P are the xpaths P/step; a child's name is its step, value is the xpath's found.
  An xpath whose parent path is not in the report (such as /document) is a top node named by its whole path.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="utf-8" indent="yes"/>

  <xsl:template match="/">
    <tree title="{report/@title}">
      <xsl:for-each select="report/xpaths/xpath">
        <xsl:variable name="path" select="@name"/>
        <!-- top node: no other xpath is its parent -->
        <xsl:if test="not(../xpath[starts-with($path, concat(@name, '/')) and not(contains(substring-after($path, concat(@name, '/')), '/'))])">
          <xsl:apply-templates select=".">
            <xsl:with-param name="name" select="$path"/>
          </xsl:apply-templates>
        </xsl:if>
      </xsl:for-each>
    </tree>
  </xsl:template>

  <xsl:template match="xpath">
    <xsl:param name="name"/>
    <xsl:variable name="prefix" select="concat(@name, '/')"/>
    <node name="{$name}" value="{@found}">
      <xsl:for-each select="../xpath[starts-with(@name, $prefix) and not(contains(substring-after(@name, $prefix), '/'))]">
        <xsl:apply-templates select=".">
          <xsl:with-param name="name" select="substring-after(@name, $prefix)"/>
        </xsl:apply-templates>
      </xsl:for-each>
    </node>
  </xsl:template>
</xsl:stylesheet>
