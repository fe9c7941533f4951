/*
 * Base for single-value checks that treat blank values uniformly and hand only non-blank,
 * optionally trimmed values to subclasses through validateNonBlankValue.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

public abstract class AbstractLengthValidator extends SingleValueValidator
{
  /**
   * Both flags default to true: values are trimmed, and blank values pass without an error.
   */
  boolean trimmed = true;
  boolean lenient = true;

  protected abstract ValidationDescription validateNonBlankValue( String value, String sourceRef, String additionalSourceRef );

  protected ValidationDescription validateValue( String value, String sourceRef, String additionalSourceRef )
  {
    if (this.isValueBlank( value ))
    {
      // Blankness is tested on the untrimmed value; with lenient off, the error is built from the
      // original value, not a trimmed one.
      return this.lenient ? null : this.createError( value, sourceRef, additionalSourceRef );
    }
    else
    {
      return validateNonBlankValue( this.getOptionallyTrimmedValue( value ), sourceRef, additionalSourceRef );
    }
  }

  protected String getOptionallyTrimmedValue( String value )
  {
    if (trimmed && value != null)
    {
      return value.trim();
    }
    else return value;
  }

  public void setTrimmed( boolean trimmed )
  {
    this.trimmed = trimmed;
  }

  public void setLenient( boolean lenient )
  {
    this.lenient = lenient;
  }

}
