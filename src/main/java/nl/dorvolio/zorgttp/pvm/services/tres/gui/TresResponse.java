package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import nl.zorgttp.core.i18n.ITranslator;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract class modeling a generic response from the Tres service.
 *
 */
abstract class TresResponse {
  protected ITranslator translator;
  protected long timestamp = System.currentTimeMillis();
  /**
   * Maximum length of the abbreviated text, ellipsis included: StringUtils.abbreviate keeps 107
   * characters plus "..." when the text is longer than 110.
   */
  protected int shortLength = 110;

  /**
   * Returns a short text representing this response.
   * 
   * @return String
   */
  abstract String asShortText();

  /**
   * Returns a short text representing this response with more details.
   * 
   * @return String
   */
  abstract String asToolTipText();

  /**
   * Transforms the original text into a abbreviate string with a maximum length of shortLength
   * characters.
   * 
   * @param s the original text
   * 
   * @return String
   */
  protected String abbreviate(String s) {
    return StringUtils.abbreviate(s, shortLength);
  }

  void setTranslator(ITranslator translator) {
    this.translator = translator;
  }

  /**
   * Translates the key, falling back to defaultText when no translator is set or when the result
   * still contains the key, which is taken to mean the translation is missing.
   */
  protected String getText(String key, String defaultText) {
    if (translator != null) {
      var text = translator.getText(key);
      // With a null defaultText the raw translator result is returned even if it echoes the key.
      if (defaultText != null && text.contains(key)) {
        // translation not found, default to original
        return defaultText;
      } else {
        return text;
      }
    }
    return defaultText;
  }
}
