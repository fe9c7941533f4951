package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Herkomstcategorie van een patient, afgeleid uit de geboortelanden van
 * diens ouders, met de bijbehorende SBG-code.
 * 
 * Autochtoon                     1
 * Westers allochtoon             2
 * Niet-westers allochtoon        3
 * Ongeldig                      -1  (landcode komt in geen van de lijsten voor)
 * Niet geleverd                 -2  (geen landcode)
 * Geen DBC-trajecten            -3
 */
enum Herkomstcategorie {
  /**
   * The number passed to each constant is the SBG code that getCodeSBG returns.
   */
  AUTOCHTOON(1),
  WESTERS_ALLOCHTOON(2),
  NIET_WESTERS_ALLOCHTOON(3),
  ONGELDIG(-1),
  NIET_GELEVERD(-2),
  GEEN_DBC_TRAJECTEN(-3);

  /** 
   * Tabel die voor elke ouder-combinatie aangeeft welke code er bij het kind 
   * hoort 
   */
  private static Map<Herkomstcategorie, Map<Herkomstcategorie, Herkomstcategorie>> mapMoeder2Vader2Kind = new HashMap<>();

  static {
    // Constructie van de tabel bestaande uit twee geneste hashmaps.
    // Voor elke code van de moeder, een hashmap die voor elke code van de vader aangeeft wat voor kind er ontstaat.
    for (Herkomstcategorie e : Herkomstcategorie.values()) {
      // An inner map is made for every constant first, so that the puts below never hit a missing
      // key.
      mapMoeder2Vader2Kind.put(e, new HashMap<>());
    }
    //  Regels voor het afleiden van de herkomstcode van een kind uit de herkomstcodes
    //  van diens ouders.
    //  * een allochtone ouder gaat voor een autochtone of een ouder zonder geldige code.
    //  * zijn beide ouders (verschillend) allochtoon, dan bepaalt de moeder de categorie.
    //  * een autochtone ouder gaat voor een ouder zonder geldige code.
    //  * zonder geldige code gaat ongeldig voor niet-geleverd, en niet-geleverd voor geen-dbc-trajecten.

    mapMoeder2Vader2Kind.get(AUTOCHTOON).put(AUTOCHTOON, AUTOCHTOON);
    mapMoeder2Vader2Kind.get(AUTOCHTOON).put(NIET_GELEVERD, AUTOCHTOON);
    mapMoeder2Vader2Kind.get(AUTOCHTOON).put(GEEN_DBC_TRAJECTEN, AUTOCHTOON);
    mapMoeder2Vader2Kind.get(AUTOCHTOON).put(ONGELDIG, AUTOCHTOON);
    mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put(AUTOCHTOON, AUTOCHTOON);
    mapMoeder2Vader2Kind.get(NIET_GELEVERD).put(AUTOCHTOON, AUTOCHTOON);
    mapMoeder2Vader2Kind.get(ONGELDIG).put(AUTOCHTOON, AUTOCHTOON);

    // With a westers allochtoon mother, the child is always westers allochtoon, whatever the
    // father's category.
    mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put(NIET_WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put(WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put(AUTOCHTOON, WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put(GEEN_DBC_TRAJECTEN, WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put(NIET_GELEVERD, WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put(ONGELDIG, WESTERS_ALLOCHTOON);

    mapMoeder2Vader2Kind.get(AUTOCHTOON).put(WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(ONGELDIG).put(WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(NIET_GELEVERD).put(WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put(WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON);

    // With a niet-westers allochtoon mother, the child is always niet-westers allochtoon. Together
    // with the line below this covers every father.
    mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put(NIET_GELEVERD, NIET_WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put(NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put(ONGELDIG, NIET_WESTERS_ALLOCHTOON);

    mapMoeder2Vader2Kind.get(AUTOCHTOON).put(NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put(GEEN_DBC_TRAJECTEN, NIET_WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put(AUTOCHTOON, NIET_WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put(WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put(NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(ONGELDIG).put(NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON);
    mapMoeder2Vader2Kind.get(NIET_GELEVERD).put(NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON);

    // Once neither parent has a valid allochtoon or autochtoon code, ongeldig beats niet geleverd
    // and geen DBC-trajecten.
    mapMoeder2Vader2Kind.get(ONGELDIG).put(NIET_GELEVERD, ONGELDIG);
    mapMoeder2Vader2Kind.get(ONGELDIG).put(GEEN_DBC_TRAJECTEN, ONGELDIG);
    mapMoeder2Vader2Kind.get(NIET_GELEVERD).put(ONGELDIG, ONGELDIG);
    mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put(ONGELDIG, ONGELDIG);
    mapMoeder2Vader2Kind.get(ONGELDIG).put(ONGELDIG, ONGELDIG);

    mapMoeder2Vader2Kind.get(NIET_GELEVERD).put(NIET_GELEVERD, NIET_GELEVERD);
    mapMoeder2Vader2Kind.get(NIET_GELEVERD).put(GEEN_DBC_TRAJECTEN, NIET_GELEVERD);
    mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put(NIET_GELEVERD, NIET_GELEVERD);

    mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put(GEEN_DBC_TRAJECTEN, GEEN_DBC_TRAJECTEN);
  }

  /**
   * These lists are shared and mutable. HerkomstcategorieAttributeReplacer replaces their
   * contents, and that change affects every caller.
   */
  static List<String> AUTOCHTOON_LANDEN = new ArrayList<>();
  static List<String> WESTERSE_LANDEN = new ArrayList<>();
  static List<String> NIET_WESTERSE_LANDEN = new ArrayList<>();

  static {
    // This is the default autochtoon list. It is cleared when setAutochtoneLanden is called.
    AUTOCHTOON_LANDEN.add("NL");
  }

  /**
   * The lookup ignores case and surrounding whitespace. For example, " nl " matches "NL". The
   * lists are checked in order, so a code in more than one list takes the first match.
   */
  static Herkomstcategorie voorGeboorteland(String isoLandcode) {
    if (null == isoLandcode) {
      return NIET_GELEVERD;
    }

    String land = isoLandcode.toUpperCase().trim();
    // geen landcode betekent: niet geleverd
    if (land.isEmpty()) {
      return NIET_GELEVERD;
    }
    // als het land in de lijst voorkomt, is de categorie van die lijst.
    if (AUTOCHTOON_LANDEN.contains(land)) {
      return AUTOCHTOON;
    }
    if (WESTERSE_LANDEN.contains(land)) {
      return Herkomstcategorie.WESTERS_ALLOCHTOON;
    }
    if (NIET_WESTERSE_LANDEN.contains(land)) {
      return NIET_WESTERS_ALLOCHTOON;
    }
    // overig geval: landcode komt in geen van de lijsten voor, dus ongeldig geboorteland.
    return Herkomstcategorie.ONGELDIG;
  }

  /**
   * Bereken voor gegeven landcodes voor moeder en vader de categorieCode van het kind.
   * @param landMoeder de ISOcode van het geboorteland van de moeder
   * @param landVader de ISOcode van het geboorteland van de vader
   * @return de herkomstcategorie van het kind
   */
  public static Herkomstcategorie categorieVoorPatient(String landMoeder, String landVader) {
    // This method never yields GEEN_DBC_TRAJECTEN, because voorGeboorteland does not return it.
    Herkomstcategorie moeder = voorGeboorteland(landMoeder);
    Herkomstcategorie vader = voorGeboorteland(landVader);
    return moeder.kind(vader);
  }

  private int codeSBG;

  private Herkomstcategorie(int codeSBG) {
    this.codeSBG = codeSBG;
  }
  
  
  /**
   * Combineer 'this' met een gegeven vader om een kind te krijgen.  
   * @param vader de vader 
   * @return de herkomst van het kind met this als moeder, gegeven de vader
   */
  public Herkomstcategorie kind(Herkomstcategorie vader) {
    // This never returns null for the enum's own constants, because the static table covers every
    // pair.
    return mapMoeder2Vader2Kind.get(this).get(vader);
  }

  /**
   * @return de SBG-code, in een string
   */
  public String getCodeSBG() {
    return Integer.toString(codeSBG);
  }

}
