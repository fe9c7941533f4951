package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.Locale;

/**
 * Converts keys to lower case.
 * Null values are allowed and are not converted.
 */
public class CaseInsensitiveThresholdOptOutRegister extends ThresholdOptOutRegister
{
  @Override
  protected String normalizeKey( String key )
  {
    // Locale.ROOT keeps lowercasing independent of the default locale.
    return key == null ? null : key.toLowerCase( Locale.ROOT );
  }

}
