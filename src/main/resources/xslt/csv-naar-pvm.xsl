<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the generic XML of a CSV file with a header line (csv/row/value[@column]) into
     ZorgTTP PVM: one record a row, with the identifying columns as its fields and the others as
     its data. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/csv">
        <ZorgTTP>
            <PVM>
                <Header>
                    <Bron><xsl:value-of select="@filename"/></Bron>
                </Header>
                <xsl:apply-templates select="row[value]"/>
            </PVM>
        </ZorgTTP>
    </xsl:template>

    <xsl:template match="row">
        <Record sourceRef="{@rowNumber}" type="patient">
            <BSN><xsl:value-of select="value[@column='BSN']"/></BSN>
            <Birthdate pattern="dd-MM-yyyy"><xsl:value-of select="value[@column='Geboortedatum']"/></Birthdate>
            <Name><xsl:value-of select="value[@column='Achternaam']"/></Name>
            <Initials><xsl:value-of select="value[@column='Voorletters']"/></Initials>
            <Gender><xsl:value-of select="value[@column='Geslacht']"/></Gender>
            <Data>
                <Afdeling><xsl:value-of select="value[@column='Afdeling']"/></Afdeling>
                <Diagnose><xsl:value-of select="value[@column='Diagnose']"/></Diagnose>
            </Data>
        </Record>
    </xsl:template>
</xsl:stylesheet>
