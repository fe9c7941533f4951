package com.mimedex.dis.pvm.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for checkAanleverplanning complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="checkAanleverplanning">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="P_GEB_NM" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="P_BST_NM" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="P_PVM_VRS" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="P_CRT_NR" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkAanleverplanning", propOrder = {
    "pgebnm",
    "pbstnm",
    "ppvmvrs",
    "pcrtnr"
})
public class CheckAanleverplanning {

    // The XML names differ from the field names; propOrder lists the fields, and @XmlElement maps
    // each to the wire name.
    @XmlElement(name = "P_GEB_NM", required = true, nillable = true)
    protected String pgebnm;
    @XmlElement(name = "P_BST_NM", required = true, nillable = true)
    protected String pbstnm;
    // Field order in propOrder fixes element order on the wire; reordering these breaks the
    // schema's sequence.
    @XmlElement(name = "P_PVM_VRS", required = true, nillable = true)
    protected String ppvmvrs;
    // A null field is marshalled as a nil P_CRT_NR element, because nillable is true; the element
    // is never omitted.
    @XmlElement(name = "P_CRT_NR", required = true, nillable = true)
    protected String pcrtnr;

    /**
     * Gets the value of the pgebnm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPGEBNM() {
        return pgebnm;
    }

    /**
     * Sets the value of the pgebnm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPGEBNM(String value) {
        this.pgebnm = value;
    }

    /**
     * Gets the value of the pbstnm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPBSTNM() {
        return pbstnm;
    }

    /**
     * Sets the value of the pbstnm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPBSTNM(String value) {
        this.pbstnm = value;
    }

    /**
     * Gets the value of the ppvmvrs property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPPVMVRS() {
        return ppvmvrs;
    }

    /**
     * Sets the value of the ppvmvrs property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPPVMVRS(String value) {
        this.ppvmvrs = value;
    }

    /**
     * Gets the value of the pcrtnr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPCRTNR() {
        return pcrtnr;
    }

    /**
     * Sets the value of the pcrtnr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPCRTNR(String value) {
        this.pcrtnr = value;
    }

}
