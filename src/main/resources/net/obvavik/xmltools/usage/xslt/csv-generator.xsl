<?xml version="1.0" encoding="UTF-8"?>
<!--
  The usage XML data (usage_report.xml) as CSV: one block per section, each a title line, a header
  line and one line per item, with a blank line after it. The parameter "version" picks the block
  (document, element, attribute, parent-children, xpath, label, attribute-value, image, link);
  full, the default, gives the report's counts and then every block. URI ids are written id(count),
  joined by commas.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:param name="version" select="'full'"/>

  <xsl:variable name="full" select="$version = 'full' or normalize-space($version) = ''"/>

  <xsl:variable name="nl" select="'&#10;'"/>

  <!-- The documents of the five tables that the Documents block sums -->
  <xsl:key name="document" match="element/document | attribute/document | xpath/document | label/document | attribute-value/document" use="@uriid"/>

  <xsl:template match="/report">
    <xsl:if test="$full">
      <xsl:text>"Report"&#10;"Title","Files Parsed","Elements Found"&#10;</xsl:text>
      <xsl:apply-templates select="@title" mode="first"/>
      <xsl:apply-templates select="@files-parsed" mode="next"/>
      <xsl:apply-templates select="@elements-found" mode="next"/>
      <xsl:value-of select="concat($nl, $nl)"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'element'">
      <xsl:text>"Elements"&#10;"Name","Found","URI Id"&#10;</xsl:text>
      <xsl:apply-templates select="elements/element"/>
      <xsl:value-of select="$nl"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'attribute'">
      <xsl:text>"Attributes"&#10;"Name","Found","URI Id"&#10;</xsl:text>
      <xsl:apply-templates select="attributes/attribute"/>
      <xsl:value-of select="$nl"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'parent-children'">
      <xsl:text>"Parents-Children"&#10;"Name","Found","URI Id"&#10;</xsl:text>
      <xsl:apply-templates select="parents-children/parent-children"/>
      <xsl:value-of select="$nl"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'xpath'">
      <xsl:text>"Xpaths"&#10;"Classification","Name","Found","Has Content","Extra","URI Id"&#10;</xsl:text>
      <xsl:for-each select="xpaths/xpath">
        <xsl:sort select="@classification"/>
        <xsl:apply-templates select="@classification" mode="first"/>
        <xsl:apply-templates select="@name" mode="next"/>
        <xsl:apply-templates select="@found" mode="next"/>
        <xsl:apply-templates select="@has-content" mode="next"/>
        <xsl:apply-templates select="@extra" mode="next"/>
        <xsl:call-template name="uriids"/>
      </xsl:for-each>
      <xsl:value-of select="$nl"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'label'">
      <xsl:text>"Labels"&#10;"Type","Name","Nesting","Found","URI Id"&#10;</xsl:text>
      <xsl:for-each select="labels/label">
        <xsl:apply-templates select="@type" mode="first"/>
        <xsl:apply-templates select="@name" mode="next"/>
        <xsl:apply-templates select="@nesting" mode="next"/>
        <xsl:apply-templates select="@found" mode="next"/>
        <xsl:call-template name="uriids"/>
      </xsl:for-each>
      <xsl:value-of select="$nl"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'attribute-value'">
      <xsl:text>"Attributes Value"&#10;"Element","Name","Value","Found","URI Id"&#10;</xsl:text>
      <xsl:for-each select="attributes-value/attribute-value">
        <xsl:apply-templates select="@element" mode="first"/>
        <xsl:apply-templates select="@name" mode="next"/>
        <xsl:apply-templates select="@value" mode="next"/>
        <xsl:apply-templates select="@found" mode="next"/>
        <xsl:call-template name="uriids"/>
      </xsl:for-each>
      <xsl:value-of select="$nl"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'image'">
      <xsl:text>"Images"&#10;"SRC","Alt","PS Height","PS Width","Image Height","Image Width","Image Path","URI Id","Dif"&#10;</xsl:text>
      <xsl:for-each select="images/image">
        <xsl:apply-templates select="@src" mode="first"/>
        <xsl:apply-templates select="@alt" mode="next"/>
        <xsl:apply-templates select="@ps-height" mode="next"/>
        <xsl:apply-templates select="@ps-width" mode="next"/>
        <xsl:apply-templates select="@img-height" mode="next"/>
        <xsl:apply-templates select="@img-width" mode="next"/>
        <xsl:apply-templates select="@img-path" mode="next"/>
        <xsl:apply-templates select="@uriid" mode="next"/>
        <xsl:apply-templates select="@Dif" mode="next"/>
        <xsl:value-of select="$nl"/>
      </xsl:for-each>
      <xsl:value-of select="$nl"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'link'">
      <xsl:text>"Links"&#10;"Doc URIID","DOCID","Owner Title","Owner Doc Type","Target Doc URIID","Target Doc DOCID","Target title from owner","Target Doc title in link","Target Doc Type","Link Forward Title","Link Reverse Title","Element","XPath","Target Directory","Target File","Link File Type","Link Id","Owner Directory","Owner File","Scheme","Host","Port","Block Label","Inline Label"&#10;</xsl:text>
      <xsl:for-each select="links/link">
        <xsl:apply-templates select="@doc_uriid" mode="first"/>
        <xsl:apply-templates select="@doc_id" mode="next"/>
        <xsl:apply-templates select="@owner_title" mode="next"/>
        <xsl:apply-templates select="@owner_doc_type" mode="next"/>
        <xsl:apply-templates select="@target_doc_uriid" mode="next"/>
        <xsl:apply-templates select="@target_doc_docid" mode="next"/>
        <xsl:apply-templates select="@target_title_from_owner" mode="next"/>
        <xsl:apply-templates select="@target_doc_title_in_link" mode="next"/>
        <xsl:apply-templates select="@target_doc_type" mode="next"/>
        <xsl:apply-templates select="@link_forward_title" mode="next"/>
        <xsl:apply-templates select="@link_reverse_title" mode="next"/>
        <xsl:apply-templates select="@element" mode="next"/>
        <xsl:apply-templates select="@xpath" mode="next"/>
        <xsl:apply-templates select="@target_directory" mode="next"/>
        <xsl:apply-templates select="@target_file" mode="next"/>
        <xsl:apply-templates select="@type" mode="next"/>
        <xsl:apply-templates select="@link_id" mode="next"/>
        <xsl:apply-templates select="@owner_directory" mode="next"/>
        <xsl:apply-templates select="@owner_file" mode="next"/>
        <xsl:apply-templates select="@scheme" mode="next"/>
        <xsl:apply-templates select="@host" mode="next"/>
        <xsl:apply-templates select="@port" mode="next"/>
        <xsl:call-template name="labels"/>
      </xsl:for-each>
      <xsl:value-of select="$nl"/>
      <xsl:text>"Linked By"&#10;"Link Doc URIID","Link Doc ID","Link Title","Link Doc Type","Owner URIID","Owner DOCID","Owner Title","Owner Doc Type","Link Title in Owner","Link URI Title in Owner","Link Forward Title in Owner","Link Reverse Title in Owner","Element","XPath","Link Path in owner","Link File in owner","Link File Type","Link Id","Link Directory","Link File","Scheme","Host","Port","Block Label","Inline Label"&#10;</xsl:text>
      <xsl:for-each select="linkeds/linked">
        <xsl:apply-templates select="@link_doc_uriid" mode="first"/>
        <xsl:apply-templates select="@link_doc_id" mode="next"/>
        <xsl:apply-templates select="@link_title" mode="next"/>
        <xsl:apply-templates select="@link_doc_type" mode="next"/>
        <xsl:apply-templates select="@owner_uriid" mode="next"/>
        <xsl:apply-templates select="@owner_docid" mode="next"/>
        <xsl:apply-templates select="@owner_title" mode="next"/>
        <xsl:apply-templates select="@owner_doc-type" mode="next"/>
        <xsl:apply-templates select="@link_title_in_owner" mode="next"/>
        <xsl:apply-templates select="@link_uri_title_in_owner" mode="next"/>
        <xsl:apply-templates select="@link_forward_title" mode="next"/>
        <xsl:apply-templates select="@link_reverse_title" mode="next"/>
        <xsl:apply-templates select="@element" mode="next"/>
        <xsl:apply-templates select="@xpath" mode="next"/>
        <xsl:apply-templates select="@link_directory_in_owner" mode="next"/>
        <xsl:apply-templates select="@link_file_in_owner" mode="next"/>
        <xsl:apply-templates select="@type" mode="next"/>
        <xsl:apply-templates select="@link_id" mode="next"/>
        <xsl:apply-templates select="@link_directory" mode="next"/>
        <xsl:apply-templates select="@link_file" mode="next"/>
        <xsl:apply-templates select="@scheme" mode="next"/>
        <xsl:apply-templates select="@host" mode="next"/>
        <xsl:apply-templates select="@port" mode="next"/>
        <xsl:call-template name="labels"/>
      </xsl:for-each>
      <xsl:value-of select="$nl"/>
    </xsl:if>
    <xsl:if test="$full or $version = 'document'">
      <xsl:text>"Documents"&#10;"URI Ids","Elements","Attributes","XPaths","Labels (Ocurrence)","Attribute Values","Total"&#10;</xsl:text>
      <xsl:for-each select="(elements | attributes | xpaths | labels | attributes-value)/*/document[generate-id() = generate-id(key('document', @uriid)[1])]">
        <xsl:sort select="@uriid" data-type="number"/>
        <xsl:variable name="uriid" select="@uriid"/>
        <xsl:variable name="documents" select="key('document', $uriid)"/>
        <xsl:variable name="elements" select="sum($documents[parent::element]/@occurrence)"/>
        <xsl:variable name="attributes" select="sum($documents[parent::attribute]/@occurrence)"/>
        <xsl:variable name="xpaths" select="sum($documents[parent::xpath]/@occurrence)"/>
        <xsl:variable name="labels" select="sum($documents[parent::label]/@occurrence)"/>
        <xsl:variable name="values" select="sum($documents[parent::attribute-value]/@occurrence)"/>
        <xsl:apply-templates select="@uriid" mode="first"/>
        <xsl:value-of select="concat(',&quot;', $elements, '&quot;,&quot;', $attributes, '&quot;,&quot;', $xpaths,
                              '&quot;,&quot;', $labels, '&quot;,&quot;', $values, '&quot;,&quot;',
                              $elements + $attributes + $xpaths + $labels + $values, '&quot;', $nl)"/>
      </xsl:for-each>
      <xsl:value-of select="$nl"/>
    </xsl:if>
  </xsl:template>

  <!-- A table's item: name, found and its URI ids -->
  <xsl:template match="*">
    <xsl:apply-templates select="@name" mode="first"/>
    <xsl:apply-templates select="@found" mode="next"/>
    <xsl:call-template name="uriids"/>
  </xsl:template>

  <!-- The last field of a line: the documents as id(count), joined by commas -->
  <xsl:template name="uriids">
    <xsl:text>,"</xsl:text>
    <xsl:for-each select="document">
      <xsl:if test="position() > 1">,</xsl:if>
      <xsl:value-of select="concat(@uriid, '(', @occurrence, ')')"/>
    </xsl:for-each>
    <xsl:value-of select="concat('&quot;', $nl)"/>
  </xsl:template>

  <!-- The last fields of a link line: its block and inline labels -->
  <xsl:template name="labels">
    <xsl:apply-templates select="@BlockLabel" mode="next"/>
    <xsl:apply-templates select="@InlineLabel" mode="next"/>
    <xsl:value-of select="$nl"/>
  </xsl:template>

  <!-- A field first on its line -->
  <xsl:template match="@*" mode="first">
    <xsl:text>"</xsl:text>
    <xsl:call-template name="escape">
      <xsl:with-param name="value" select="string(.)"/>
    </xsl:call-template>
    <xsl:text>"</xsl:text>
  </xsl:template>

  <!-- A field after another one -->
  <xsl:template match="@*" mode="next">
    <xsl:text>,</xsl:text>
    <xsl:apply-templates select="." mode="first"/>
  </xsl:template>

  <!-- Doubles the quotes inside a field -->
  <xsl:template name="escape">
    <xsl:param name="value"/>
    <xsl:choose>
      <xsl:when test="contains($value, '&quot;')">
        <xsl:value-of select="concat(substring-before($value, '&quot;'), '&quot;&quot;')"/>
        <xsl:call-template name="escape">
          <xsl:with-param name="value" select="substring-after($value, '&quot;')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$value"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
