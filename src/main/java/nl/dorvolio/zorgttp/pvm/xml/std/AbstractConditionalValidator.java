/*
 * Base for record validators that run only for certain record types: subclasses call apply with a
 * record's type to decide whether to check it. Scope-aware invalidation comes from
 * AbstractScopedValidator, and the include and exclude collections are read on every apply call.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.Collection;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

public abstract class AbstractConditionalValidator extends AbstractScopedValidator implements PseudonimizationRecordContextValidator
{

  private Collection<String> exclude;
  private Collection<String> include;

  @Override
  public abstract ValidationDescription validate( PseudonimizationRecordContext pc );


  /**
   * With neither collection set, every type applies. When exclude is set it alone decides and
   * include is ignored, so with exclude {A} and include {B}, type C still applies.
   */
  protected boolean apply( final String type )
  {
    if (this.exclude == null && this.include == null)
    {
      return true;
    }
    else
    {
      if (this.exclude != null)
      {
        return !this.exclude.contains( type );
      }
      else
      {
        return this.include.contains( type );
      }
    }
  }
  


  public void setExclude( final Collection<String> exclude )
  {
    this.exclude = exclude;
  }


  public void setInclude( final Collection<String> include )
  {
    this.include = include;
  }
}
