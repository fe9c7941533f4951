package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import javax.swing.JComponent;

public class InvalidFormInput extends TresResponse {

  JComponent input;
  String message;
  
  public InvalidFormInput(JComponent input, String message) {
    this.input = input;
    this.message = message;
  }

  @Override
  String asShortText() {
    return abbreviate(getText("tab.tres.invalidFormInput." + message, message));
  }

  public JComponent getOffendingComponent() {
    return input;
  }

  @Override
  String asToolTipText() {
    String fmt = getText("tab.tres.invalidFormInput.response.tooltip", "%s");
    fmt = getText("tab.tres.invalidFormInput." + message + ".response.tooltip", fmt);
    // The tooltip key for this message is used when it exists; otherwise the general tooltip
    // format, or without a translator the message alone. The message and the component name are
    // its arguments.
    return String.format(fmt, message, input.getName());
  }

}
