<?xml version="1.0" encoding="utf-8"?>
<!-- Events by week (Week elements: number, then Event elements) to a page with a heading per week
     that has events; each event links fpae://<event id> for WaterCalendarActivity. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/1999/xhtml">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="utf-8"/>
  <xsl:template match="/">
    <html>
      <head>
        <style type="text/css">
          body { margin: 0; font-family: sans-serif; background: #ffffff; color: #202020; }
          h3 { margin: 0; padding: 6px 10px; background: #3a4a5a; color: #ffffff; }
          a { display: block; padding: 10px; border-bottom: 1px solid #cccccc; color: #10406a; text-decoration: none; }
          span { display: block; font-size: 12px; color: #666666; }
        </style>
      </head>
      <body>
        <xsl:for-each select="//Week[Event]">
          <xsl:sort select="number" data-type="number"/>
          <h3>Week <xsl:value-of select="number"/></h3>
          <xsl:for-each select="Event">
            <a href="fpae://{Id}"><xsl:value-of select="Title"/>
              <span><xsl:value-of select="StartDateTime"/> - <xsl:value-of select="EndDateTime"/></span>
            </a>
          </xsl:for-each>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
