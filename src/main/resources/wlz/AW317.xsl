<?xml version="1.0" encoding="UTF-8"?>
<!--
  The iWlz check that XSLTCheck runs on a delivery (route iwlz), in its plainest working form:
  one rule. An indication (Data/Indicatie) may not start after it ends. Each record that breaks
  it gives a Fout with its code, place and details; the result's root names the namespace in
  which XSLTCheck looks for them.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="urn:pvm:iwlz:controle">

    <xsl:template match="/">
        <Controleresultaat>
            <xsl:for-each select="//Record/Data/Indicatie[translate(Einddatum, '-', '') != ''
                    and translate(Ingangsdatum, '-', '') &gt; translate(Einddatum, '-', '')]">
                <Fout>
                    <Code>IWLZ001</Code>
                    <Locatie>Record <xsl:value-of select="../../@sourceRef"/></Locatie>
                    <Details>Ingangsdatum <xsl:value-of select="Ingangsdatum"/> ligt na einddatum <xsl:value-of select="Einddatum"/></Details>
                </Fout>
            </xsl:for-each>
        </Controleresultaat>
    </xsl:template>
</xsl:stylesheet>
