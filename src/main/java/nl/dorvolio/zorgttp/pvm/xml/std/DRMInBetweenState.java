package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

/**
 * After one DRM record.
 * Expects either another record or the close of the DRM data element.
 */
class DRMInBetweenState extends InBetweenState {

  public DRMInBetweenState( ReadingStateMachine m )
  {
    super( m );
    this.name = "DRMInBetweenState";
    // End of the DRM element ends this state, as handled by InBetweenState.
    this.detectEndTag = GeneralXMLProcessor.DRM_TAG;
  }

  @Override
  protected ReadingState createRecordState()
  {
    DRMRecordState recordState = new DRMRecordState( this.machine );
    // Each record returns control here so the next record or the end tag is read.
    recordState.setWhenComplete( this );
    return recordState;
  }

}
