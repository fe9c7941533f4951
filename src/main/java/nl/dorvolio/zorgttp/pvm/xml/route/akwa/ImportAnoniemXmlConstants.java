/*
 * Collects the element names, attribute names and namespace identifier that the akwa zorgtraject
 * computations use to find and annotate nodes in the XML.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

public class ImportAnoniemXmlConstants {

  /**
   * XML constants: element and attribute names.
   */
  public static final String ZORGTRAJECT_ELEMENT = "Zorgtraject";
  public static final String METING_ELEMENT = "Meting";
  public static final String PRESTATIE_ELEMENT = "Prestatie";
  public static final String ZORGVRAAGTYPERING_ELEMENT = "Zorgvraagtypering";
  public static final String NAMESPACE_PVM_AKWA = "http://zorgttp.nl/pvm/akwa/4.0.0";
  
  public static final String EINDDATUM_ATTRIBUTE_NAME = "einddatum";
  public static final String GROEP_CODE_ATTRIBUTE_NAME = "groep_code";
  /**
   * Read as a LocalDate from each zorgtraject; the duration computations start counting days from
   * it.
   */
  public static final String BEGINDATUM_ATTRIBUTE_NAME = "begindatum";
  /**
   * Date attribute of each Prestatie, compared against begindatum and the quarter.
   */
  public static final String PRESTATIE_DATUM_ATTRIBUTE_NAME = "datum";
  public static final String IN_KWARTAAL_ATTRIBUTE_NAME = "inKwartaal";
  public static final String PRIMARY_DIAGNOSIS_ELEMENT = "Primair";

  /**
   * We do not allow construction of this constants holder.
   */
  private ImportAnoniemXmlConstants() {
  }

}
