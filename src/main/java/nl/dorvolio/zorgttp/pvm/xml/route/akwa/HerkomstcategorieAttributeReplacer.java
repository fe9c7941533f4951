package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;

/**
 * Adds a "herkomst" attribute to each Patient element, holding the SBG code derived from the
 * parents' birth countries.
 */
public class HerkomstcategorieAttributeReplacer extends AbstractAttributeReplacer {

  private QName geboortelandMoeder = new QName("geboortelandMoeder");
  private QName geboortelandVader = new QName("geboortelandVader");
  private String attributeName = "herkomst";
  private String namespaceUri = null;

  public HerkomstcategorieAttributeReplacer() {
    setElementSelector("Patient");
  }

  /**
   * Add the herkomstcategorie attribute to the element, computed from the
   * birth countries of the mother and the father.
   */
  @Override
  public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
    // A null namespace URI gives an attribute without a namespace.
    QName attrName = new QName(namespaceUri, attributeName);
    // A missing birth-country attribute gives null, which becomes NIET_GELEVERD, code -2. When
    // both parents are missing, the result is also -2.
    input.add(createAttribute(attrName, Herkomstcategorie
            .categorieVoorPatient(
                attributeValue(input, geboortelandMoeder),
                attributeValue(input, geboortelandVader)
        ).getCodeSBG()));
    // The input collection is changed in place and then returned.
    return input;
  }

  /**
   * Find the value of the attribute in the collection.
   *
   * @param l    the attribute collection
   * @param name the attribute name
   */
  private String attributeValue(Collection<Attribute> l, QName name) {
    for (Attribute a : l) {
      if (a.getName().equals(name)) {
        return a.getValue();
      }
    }
    return null;
  }

  /**
   * This replaces the shared static list for every instance, not just for this replacer.
   */
  public void setAutochtoneLanden(Collection<String> l) {
    addAlltoClearedList(Herkomstcategorie.AUTOCHTOON_LANDEN, l);
  }

  public void setWesterseAllochtoneLanden(Collection<String> l) {
    addAlltoClearedList(Herkomstcategorie.WESTERSE_LANDEN, l);
  }

  public void setNietWesterseLanden(Collection<String> l) {
    addAlltoClearedList(Herkomstcategorie.NIET_WESTERSE_LANDEN, l);
  }

  /**
   * The list is cleared before it is filled, so each setter replaces the earlier entries instead
   * of adding to them.
   */
  private void addAlltoClearedList(Collection<String> dst, Collection<String> src) {
    dst.clear();
    dst.addAll(src);
  }
}
