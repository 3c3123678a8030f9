<?xml version="1.0" encoding="utf-8"?>
<!-- Water-sport terms grouped by first letter (WatersportDefinitionChar elements: char, then
     WatersportDefinition elements) to a page with a heading per letter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/1999/xhtml">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="utf-8"/>
  <xsl:template match="/">
    <html>
      <head>
        <meta name="viewport" content="width=device-width"/>
        <style type="text/css">
          body { margin: 0; font-family: sans-serif; background: #ffffff; color: #202020; }
          h2 { margin: 0; padding: 4px 10px; background: #3a4a5a; color: #ffffff; }
          dl { margin: 0; padding: 0 10px; }
          dt { font-weight: bold; margin-top: 8px; color: #10406a; }
          dd { margin: 0 0 8px 0; border-bottom: 1px solid #cccccc; padding-bottom: 8px; }
        </style>
      </head>
      <body>
        <xsl:for-each select="//WatersportDefinitionChar">
          <h2><xsl:value-of select="char"/></h2>
          <dl>
            <xsl:for-each select="WatersportDefinition">
              <xsl:sort select="Title"/>
              <dt><xsl:value-of select="Title"/></dt>
              <dd><xsl:value-of select="Description"/></dd>
            </xsl:for-each>
          </dl>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
