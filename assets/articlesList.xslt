<?xml version="1.0" encoding="utf-8"?>
<!-- A publisher's articles (Article elements) to a page: title, date, lead and text of each. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/1999/xhtml">
  <xsl:output method="xml" omit-xml-declaration="yes" encoding="utf-8"/>
  <xsl:template match="/">
    <html>
      <head>
        <style type="text/css">
          body { margin: 0; padding: 0 10px; font-family: sans-serif; background: #ffffff; color: #202020; }
          div { padding: 8px 0; border-bottom: 1px solid #cccccc; }
          h3 { margin: 4px 0; color: #10406a; }
          .date { font-size: 12px; color: #666666; }
          .lead { font-weight: bold; }
        </style>
      </head>
      <body>
        <xsl:for-each select="//Article">
          <div>
            <h3><xsl:value-of select="Title"/></h3>
            <p class="date"><xsl:value-of select="strCreatedAt"/></p>
            <p class="lead"><xsl:value-of select="LeadText"/></p>
            <p><xsl:value-of select="MainText"/></p>
          </div>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
