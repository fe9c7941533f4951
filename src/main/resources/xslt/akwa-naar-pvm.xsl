<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns an annotated AKWA-GGZ delivery (DashboardInputFactory) into ZorgTTP PVM: the Header
     holds the delivery's attributes, the Zorgaanbieder's attributes and its pvm:Groep elements;
     each other child of the Zorgaanbieder (Zorgtraject, Meting, Patient) becomes one record whose
     Data holds a copy of it, pvm: annotations included. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:pvm="http://zorgttp.nl/pvm/akwa/4.0.0">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/*">
        <ZorgTTP>
            <PVM>
                <Header>
                    <AKWA>
                        <xsl:copy-of select="@*"/>
                        <xsl:for-each select="*[local-name()='Zorgaanbieder']">
                            <Zorgaanbieder>
                                <xsl:copy-of select="@*|pvm:Groep"/>
                            </Zorgaanbieder>
                        </xsl:for-each>
                    </AKWA>
                </Header>
                <xsl:for-each select="*[local-name()='Zorgaanbieder']/*[not(self::pvm:Groep)]">
                    <Record sourceRef="{position()}" type="{local-name()}">
                        <Data>
                            <xsl:copy-of select="."/>
                        </Data>
                    </Record>
                </xsl:for-each>
            </PVM>
        </ZorgTTP>
    </xsl:template>
</xsl:stylesheet>
