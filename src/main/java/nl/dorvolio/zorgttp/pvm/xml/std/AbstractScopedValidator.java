/*
 * Carries an optional PseudonimizationScope and invalidates record values in that scope or, when
 * none is set, through the context's scope-less invalidateValue.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;

public class AbstractScopedValidator
{

  protected PseudonimizationScope scope;

  protected void invalidateValue( final PseudonimizationRecordContext pc, final String label )
  {
    if( this.scope == null )
    {
      pc.invalidateValue( label );
    }
    else
    {
      pc.invalidateValue( label, this.scope );
    }
  }

  public void setScope( final PseudonimizationScope scope )
  {
    this.scope = scope;
  }


  public PseudonimizationScope getScope()
  {
    return this.scope;
  }
}
