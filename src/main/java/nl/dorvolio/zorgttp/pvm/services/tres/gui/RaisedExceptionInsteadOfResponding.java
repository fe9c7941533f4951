/*
 * Response that wraps a throwable and shows it as "Exception: " followed by its abbreviated
 * message.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

public class RaisedExceptionInsteadOfResponding extends TresResponse {

  private Throwable thrown;

  public RaisedExceptionInsteadOfResponding(Throwable iRte) {
    // Lowered by 11, the length of the "Exception: " prefix.
    shortLength -= 11;
    thrown = iRte;
  }

  @Override
  String asShortText() {
    return "Exception: " + abbreviate(thrown.getMessage());
  }

  @Override
  String asToolTipText() {
    String fmt = getText("tab.tres.exception.response.tooltip", "%s: %s");
    // The localized message is a third argument, used only by a format with a third placeholder.
    return String.format(fmt, thrown.getClass().getSimpleName(), thrown.getMessage(), thrown.getLocalizedMessage());
  }
  
}
