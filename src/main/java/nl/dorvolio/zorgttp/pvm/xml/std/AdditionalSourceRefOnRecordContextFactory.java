/*
 * Wraps another record context factory and stamps each context it produces with the configured
 * AdditionalSourceRef label before returning it; without setDelegateFactory it builds
 * DefaultPseudonimizationRecordContext instances.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * Factory for {@link PseudonimizationRecordContext} instances
 * that sets a configurable AdditionalSourceRef label on each created context.
 *
 */
public class AdditionalSourceRefOnRecordContextFactory implements PseudonimizationRecordContextFactory
{
  private PseudonimizationRecordContextFactory recordContextFactory = DefaultPseudonimizationRecordContext::new;

  /**
   * Stays null until setAdditionalSourceRefLabel is called, and createRecordContext then passes
   * null to every context.
   */
  private String additionalSourceRefLabel;

  public String getAdditionalSourceRefLabel()
  {
    return this.additionalSourceRefLabel;
  }

  public void setAdditionalSourceRefLabel( String additionalSourceRefLabel )
  {
    this.additionalSourceRefLabel = additionalSourceRefLabel;
  }

  public void setDelegateFactory( PseudonimizationRecordContextFactory recordContextFactory )
  {
    this.recordContextFactory = recordContextFactory;
  }

  @Override
  public PseudonimizationRecordContext createRecordContext()
  {
    PseudonimizationRecordContext prc = this.recordContextFactory.createRecordContext();
    // The label is applied after the delegate creates the context, so it replaces any label the
    // delegate itself set.
    prc.setAdditionalSourceRefLabel( this.additionalSourceRefLabel );
    return prc;
  }

}
