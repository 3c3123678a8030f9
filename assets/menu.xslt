<?xml version="1.0" encoding="utf-8"?>
<!-- Menu options (MenuOption elements, as MenuOption.serialize() writes them) to a page of links.
     Each link carries the option's action for POIManager.shouldOverrideUrlLoading:
     fpae://UITypeId/UIControlId/ObjectTypeId/ObjectTypeName/ObjectId/ActionTypeId/Title/PoiId/IsBookmarked/URL -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/1999/xhtml">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="utf-8"/>

  <xsl:template match="/">
    <html>
      <head>
        <style type="text/css">
          body { margin: 0; font-family: sans-serif; background: #ffffff; }
          a, span { display: block; padding: 14px; border-bottom: 1px solid #cccccc; font-size: 20px; color: #10406a; text-decoration: none; }
          span { color: #777777; }
        </style>
      </head>
      <body>
        <xsl:for-each select="//MenuOption">
          <!-- the first action a tap runs (OnInnerTouchUp), else the first action -->
          <xsl:variable name="touch" select=".//ActionEvent[OnInnerTouchUp = 'true']"/>
          <xsl:variable name="event" select="$touch[1] | .//ActionEvent[1][not($touch)]"/>
          <xsl:choose>
            <xsl:when test="$event">
              <xsl:variable name="title">
                <xsl:call-template name="encode">
                  <xsl:with-param name="text" select="string(Title)"/>
                </xsl:call-template>
              </xsl:variable>
              <xsl:variable name="url">
                <xsl:call-template name="encode">
                  <xsl:with-param name="text" select="string($event/URL)"/>
                </xsl:call-template>
              </xsl:variable>
              <a href="fpae://{concat(
                  $event/UITypeId, substring('0', 1, not(string($event/UITypeId))), '/',
                  $event/UIControlId, substring('0', 1, not(string($event/UIControlId))), '/',
                  $event/ObjectTypeId, substring('0', 1, not(string($event/ObjectTypeId))), '/',
                  $event/ObjectTypeName, '/',
                  $event/ObjectId, substring('0', 1, not(string($event/ObjectId))), '/',
                  $event/ActionTypeId, substring('0', 1, not(string($event/ActionTypeId))), '/',
                  $title, '/0/false/', $url)}"><xsl:value-of select="Title"/></a>
            </xsl:when>
            <xsl:otherwise>
              <span><xsl:value-of select="Title"/></span>
            </xsl:otherwise>
          </xsl:choose>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

  <!-- Percent-encodes the characters that would break the link's path or URLDecoder. -->
  <xsl:template name="encode">
    <xsl:param name="text"/>
    <xsl:if test="$text != ''">
      <xsl:variable name="c" select="substring($text, 1, 1)"/>
      <xsl:choose>
        <xsl:when test="$c = '%'">%25</xsl:when>
        <xsl:when test="$c = '/'">%2F</xsl:when>
        <xsl:when test="$c = ' '">%20</xsl:when>
        <xsl:when test="$c = '?'">%3F</xsl:when>
        <xsl:when test="$c = '#'">%23</xsl:when>
        <xsl:when test="$c = '+'">%2B</xsl:when>
        <xsl:when test="$c = '&amp;'">%26</xsl:when>
        <xsl:when test="$c = '&quot;'">%22</xsl:when>
        <xsl:otherwise><xsl:value-of select="$c"/></xsl:otherwise>
      </xsl:choose>
      <xsl:call-template name="encode">
        <xsl:with-param name="text" select="substring($text, 2)"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
