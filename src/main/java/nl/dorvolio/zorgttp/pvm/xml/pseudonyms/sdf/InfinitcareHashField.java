/*
 * Turns the record's BSN value into a hex-encoded HMAC-SHA256 after the inherited field logic
 * trims and zero-pads it. It is also a record-context validator: construction blocks getValue
 * until beforeFirstRecord runs. afterLastRecord then hashes a fixed reference value and compares
 * the result with an expected prefix to confirm the key. A failed check throws unless a
 * ValidationDescriptionFactory is set, in which case it returns a description built from the
 * configured code and fatal flag. A code of zero or less lifts the getValue block without needing
 * the validator hooks.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.sdf;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.GenericField;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.zorgttp.pseudonym.hash.justifiers.LeftPadJustifier;
import nl.zorgttp.pseudonym.hash.justifiers.TrimJustifier;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a replica of the default field-class, however it uses a different
 * BSN normalizer: a trimmed, left padded (max length(BSN)=9) setup, padded with 0.
 * 
 * In addition, this implementation employs an HMAC function.
 *
 */
public class InfinitcareHashField extends GenericField implements PseudonimizationRecordContextValidator {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(InfinitcareHashField.class);

  /**
   * This name is used both to build SecretKeySpec objects and to request the Mac. setKey reads it,
   * so it must be assigned before any key is replaced.
   */
  private String algorithm;
  private SecretKeySpec key;
  private ValidationDescriptionFactory validationDescriptionFactory;
  private int code;
  private boolean fatal;
  private boolean selfCheckConfigurationError;
  private static final String HMACSHA256="HMAC-SHA256";
  
  public InfinitcareHashField() {
    // BSN as BSN, not random identificator: PVM builtin:BSN:
    setLabel("built-in:BSN");
    
    // Default key, used until setKey or setKeyFromHexString replaces it.
    key=new SecretKeySpec(Hex.decode("0c0a0f0e0b0a0b0e00000008"), HMACSHA256);
    
    List<Justifier> manipulators = new ArrayList<Justifier>();
    // trim first:
    TrimJustifier trimJustifier = new TrimJustifier();
    manipulators.add(trimJustifier);
    // then left pad with 0 to 9 characters:
    LeftPadJustifier leftPadJustifier = new LeftPadJustifier();
    leftPadJustifier.setPadStr("0");
    leftPadJustifier.setSize(9);
    manipulators.add(leftPadJustifier);
    setManipulators(manipulators);
    algorithm=HMACSHA256;
    
    // used by self-check for failure code and fatality:
    code=1071; // To produce this, add this instance to the validators-list in the GeneralXMLProcessor instance
               // that has a pseudonym generator using this.
    fatal=true;
    
    // don't allow calling getValue before correctly initialized:
    selfCheckConfigurationError=true;    
  }

  @Override
  public String getValue(PseudonimizationRecordContext pseudonimizationRecordContext) {
    // Blocked from construction until beforeFirstRecord clears the flag; a code of zero or below
    // skips this check entirely.
    if (selfCheckConfigurationError && (code>0)) {
      LOGGER.error("Add this instance to the validators-list in the GeneralXMLProcessor instance that has a pseudonym generator using the InfinitcareHashField. Alternatively disable self checking by setting a negative error code.");
      throw new IllegalStateException("Self check not correctly configured, disable by setting negative error code");
    }
    return hash(super.getValue(pseudonimizationRecordContext));
  }

  private Mac createMac() {
    Mac mac;
    try {
      // Prefers the Bouncy Castle provider. If that provider is missing or lacks the algorithm, it
      // falls back to any installed provider that offers it, and fails only if none does.
      mac = Mac.getInstance(algorithm, "BC");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      try {
        mac = Mac.getInstance(algorithm);
      } catch (NoSuchAlgorithmException nsae) {
        throw new RuntimeException("MAC '" + algorithm + "'creation failed", nsae);
      }
    }
    return mac;
  }

  /**
   * A fresh Mac is created and keyed on every hash, so a key replaced through setKey takes effect
   * for the next value and no Mac state carries over between values.
   */
  private Mac createInitializedMac() {
    Mac mac;
    try { // initialize MAC with key:
      mac = createMac();
      mac.init(getKey());
    } catch (InvalidKeyException e) {
      throw new RuntimeException("MAC initialization failed", e);
    }
    return mac;
  }

  private String hash(String value) {
    byte[] cleartext;
    try {
      Mac mac = createInitializedMac();
      // calculate mac:
      cleartext = value.getBytes("UTF-8");
      // The 32-byte HMAC-SHA256 result becomes 64 hex characters.
      return Hex.toHexString(mac.doFinal(cleartext));
    } catch (IllegalStateException | UnsupportedEncodingException e) {
      throw new RuntimeException("MAC operation failed", e);
    }
  }

  private SecretKeySpec getKey() {
    return key;
  }

  public void setKeyFromHexString(String hex) {
    byte[] bytes = Hex.decode(hex);
    setKey(bytes);
  }

  public void setKey(byte[] key) {
    // Wraps the raw bytes under the current algorithm name; setKeyFromHexString decodes a hex
    // string into bytes first.
    this.key=new SecretKeySpec(key, algorithm);
  }

  @Override
  public ValidationDescription validate(PseudonimizationRecordContext pseudonimizationRecordContext) {
    // Per-record validation reports nothing; this class only checks itself at the start and end of
    // processing.
    return null;
  }

  public void setCode(int code) {
    this.code=code;
  }

  public void setFatal(boolean fatal) {
    this.fatal=fatal;    
  }

  @Override
  public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
    this.validationDescriptionFactory=factory;
  }

  @Override
  public ValidationDescription beforeFirstRecord() {
    // allow getValue again:
    selfCheckConfigurationError=false;
    // Clearing the flag is what makes getValue usable, so this hook must run before the first
    // record is hashed.
    return null;
  }

  @Override
  public ValidationDescription afterLastRecord() {
    // Calls hash directly, which bypasses the getValue guard and the trim and pad steps, so the
    // reference value is given already in its nine-character form.
    String content = hash("045029684");
    if(content.startsWith("7927233819a5a15b766989155cfe7faf")) {
      LOGGER.info("Self check: PASSED.");
      return null;
    } else {
      LOGGER.warn("Self check: FAILED.");
      // Keeps only the first 16 characters plus "...", so a 64-character hash shrinks to 19
      // characters in the message.
      content=content.replaceAll("(.{16}).*", "$1...");
      if (validationDescriptionFactory==null) {
        LOGGER.info("Throwing an exception, set ValidationDescriptionFactory to deal with failed self check differently.");
        throw new IllegalStateException("Incorrect HMAC key, reference value 045029684 yields "+content);
      } else {
        // Passes the configured code and fatal flag; the remaining text arguments are empty
        // strings.
        return validationDescriptionFactory.create(code, "", "reference hash mismatch", content, "", fatal, "");
      }
    }
  }

}
