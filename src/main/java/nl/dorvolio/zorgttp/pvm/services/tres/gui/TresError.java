/*
 * Response for a TRES error string. The constructor splits the string at "]_" into a numeric code
 * and a message, shown as "code: message" or in a tooltip.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

public class TresError extends TresResponse {

  private String message;
  private int code;

  public TresError(String errorResponse) {
    shortLength -= 5;
    int startOfMessage = errorResponse.indexOf("]_") + 2;
    message = errorResponse.substring(startOfMessage);
    String codeString = errorResponse.substring(0, startOfMessage - 2);
    // For example, "[E42]_msg" gives startOfMessage 6, message "msg" and code 42. A prefix without
    // digits makes Integer.valueOf throw NumberFormatException.
    code = Integer.valueOf(codeString.replaceAll("[^\\d]+", ""));
  }

  @Override
  String asShortText() {
    return code + ": " + abbreviate(message);
  }

  @Override
  String asToolTipText() {
    String fmt = getText("tab.tres.tresError.response.tooltip", "Code: %d, %s");
    return String.format(fmt, code, message);
  }

  
}
