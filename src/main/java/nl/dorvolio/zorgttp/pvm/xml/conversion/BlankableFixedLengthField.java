package nl.dorvolio.zorgttp.pvm.xml.conversion;

/**
 * A {@link FixedLengthField} that is blankable.
 */
public class BlankableFixedLengthField extends FixedLengthField {
  /**
   * Only differs from FixedLengthField in having blank set to true.
   */
  public BlankableFixedLengthField() {
    blank = true;
  }
}
