package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.mediq;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.zorgttp.pseudonym.hash.impl.BirthdateField;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.GenericField;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.zorgttp.pseudonym.hash.justifiers.LeftPadJustifier;

/**
 * This is a replica of the default field-class, however it uses a different
 * BSN normalizer: a left padded (max length(BSN)=9) setup, padded with 0.
 * The charset used to encode the value before hashing is configurable.
 */

public class MediqHashField extends GenericField {
  
  /**
   * Must be a charset name the JVM knows, or every hash throws.
   */
  private String charset = "ISO-8859-1";
  private MessageDigest digest;
  private BirthdateField birthdateField = new BirthdateField();

  
  public MediqHashField() {
    // BSN as BSN, not random identificator:
    setLabel("built-in:BSN");
    // Sets digest here so hash never runs with a null digest.
    setHashName("MD5");
    List<Justifier> manipulators = new ArrayList<Justifier>();
    LeftPadJustifier leftPadJustifier = new LeftPadJustifier();
    // Left-pads to 9 with "0", e.g. "1234567" becomes "001234567".
    leftPadJustifier.setPadStr("0");
    leftPadJustifier.setSize(9);
    manipulators.add(leftPadJustifier);
    setManipulators(manipulators);
  }

  @Override
  public String getValue(PseudonimizationRecordContext pseudonimizationRecordContext) {
    return hash(super.getValue(pseudonimizationRecordContext),birthdateField.getValue(pseudonimizationRecordContext));
  }

  // Concatenates the BSN and birth date into one string and hashes that in one step.
  private String hash(String formattedBSN, String formattedBirthdate) {
    // BSN and birth date are joined without a separator.
    String s = formattedBSN+formattedBirthdate;
    try {
      // BigInteger drops leading zeros, so a digest starting with byte 0x0f gives hex starting
      // with "f" and a shorter string.
      return new BigInteger(1, digest.digest(s.getBytes(charset))).toString(16);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public void setHashName(String hashName) {
    try {
      digest=MessageDigest.getInstance(hashName);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  public void setOutFormatPattern(String pattern) {
    birthdateField.setOutFormatPattern(pattern);
  }

}
