<?xml version="1.0" encoding="utf-8"?>
<!-- News publishers (POICategory elements) to a list of links fpae://<publisher id>,
     which NewsPublisherListActivity opens as that publisher's articles. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/1999/xhtml">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="utf-8"/>
  <xsl:template match="/">
    <html>
      <head>
        <style type="text/css">
          body { margin: 0; font-family: sans-serif; background: #ffffff; }
          a { display: block; padding: 14px; border-bottom: 1px solid #cccccc; font-size: 20px; color: #10406a; text-decoration: none; }
        </style>
      </head>
      <body>
        <xsl:for-each select="//POICategory">
          <xsl:sort select="Title"/>
          <a href="fpae://{Id}"><xsl:value-of select="Title"/></a>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
