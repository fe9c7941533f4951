/*
 * Response for idle or finished: short text "Ok", no tooltip.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

public class Ready extends TresResponse {

  @Override
  String asShortText() {
    return "Ok";
  }

  @Override
  String asToolTipText() {
    return null;
  }

}
