<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:ext="xalan://com.peltanor.xreport.fop.XLSTExtension" xmlns:if="http://peltanor.com/xreport/iforms" exclude-result-prefixes="ext">
  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
          <fo:region-body/>
        </fo:simple-page-master>
        <fo:simple-page-master master-name="label" page-width="40mm" page-height="40mm" margin="5mm">
          <fo:region-body display-align="center"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <xsl:for-each select="order/item">
            <fo:block>Item <xsl:value-of select="."/></fo:block>
          </xsl:for-each>
          <fo:block>iif=<xsl:value-of select="ext:iif('1', 'yes', 'no')"/></fo:block>
          <fo:block>replaceStr=<xsl:value-of select="ext:replaceStr('a.b.c', '\.', '-')"/></fo:block>
          <fo:block>minLines=<xsl:value-of select="string-length(ext:minLines('a', 3))"/></fo:block>
          <fo:block>reverseStr=<xsl:value-of select="ext:reverseStr('abc')"/></fo:block>
          <fo:block>formatDate=<xsl:value-of select="ext:formatDate('day 2024-03-05', '&quot;day&quot; yyyy-MM-dd', 'dd/MM/yyyy')"/></fo:block>
          <fo:block>currentDate=<xsl:value-of select="ext:currentDate('yyyy')"/></fo:block>
          <fo:block>listOfValues=<xsl:value-of select="ext:listOfValues(order/item)"/></fo:block>
          <fo:block><if:textfield name="customer" value="{order/item}" x="100" y="400" width="150" height="20"/></fo:block>
        </fo:flow>
      </fo:page-sequence>
      <fo:page-sequence master-reference="label">
        <fo:flow flow-name="xsl-region-body">
          <fo:block text-align="center">
            <fo:instream-foreign-object>
              <barcode xmlns="http://peltanor.com/j4lbarcode/fop">
                <aztec><code><xsl:value-of select="order/item"/></code><moduleSize>2</moduleSize><margin>4</margin></aztec>
              </barcode>
            </fo:instream-foreign-object>
          </fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
