/*
 * Wraps another validator and forwards per-record validation only for record types that pass the
 * include/exclude filter, returning no result for the rest.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

public class ConditionalValidationDelegator extends AbstractConditionalValidator
{

  protected PseudonimizationRecordContextValidator delegate;

  @Override
  public ValidationDescription validate( PseudonimizationRecordContext pc )
  {
    if( apply( pc.getType() ) )
    {
      return this.delegate.validate( pc );
    }
    else
    {
      return null;
    }
  }
  
  
  @Override
  public ValidationDescription beforeFirstRecord()
  {
    // The start and end hooks take no record, so they are forwarded whatever the filter would say.
    return this.delegate.beforeFirstRecord(); 
  }
  
  @Override
  public ValidationDescription afterLastRecord()
  {
    return this.delegate.afterLastRecord(); 
  }

  
  
  public void setDelegate( PseudonimizationRecordContextValidator delegate )
  {
    this.delegate = delegate;
  }

  @Override
  public void setValidationDescriptionFactory( ValidationDescriptionFactory factory )
  {
    // The factory is not kept here but forwarded, so setDelegate must be called before this
    // setter.
    this.delegate.setValidationDescriptionFactory( factory );
  }
  
  

}
