/*
 * Holds a reference date parsed from a string with the fixed PATTERN and lets subclasses classify
 * other date strings as after, before or equal to it, using the same formatter for both.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractDateValidator
{

  protected Date date;
  /**
   * Instance field initializers run before the constructor body, so this formatter exists when the
   * constructor parses the reference date; PATTERN is a static constant and is already set.
   */
  protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat( PATTERN );
  protected static final String PATTERN = "yyyyddmm";

  protected static enum DateCompareResult
  {
    AFTER, BEFORE, EQUAL
  } ;

  public AbstractDateValidator( final String date )
  {
    try
    {
      this.date = simpleDateFormat.parse( date );
    }
    catch (ParseException e)
    {
      new RuntimeException( e );
    }
  }
  
  protected DateCompareResult compare( final String comparedDateString )
  {
    Date comparedDate = null;
    try
    {
      comparedDate = simpleDateFormat.parse( comparedDateString );
    }
    catch (ParseException e)
    {
      new RuntimeException( e );
    }
    // The parsed argument is the subject: AFTER means it lies later than the reference date, and
    // EQUAL covers the remaining case of identical instants.
    if (comparedDate.after( date ))
    {
      return DateCompareResult.AFTER;
    }
    else
    {
      if (comparedDate.before( date ))
      {
        return DateCompareResult.BEFORE;
      }
      else
      {
        return DateCompareResult.EQUAL;
      }
    }
  }

}
