package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.services.tres.TresCredentialsBean;
import nl.dorvolio.zorgttp.pvm.services.tres.TresRecordContextFactory;
import nl.zorgttp.core.util.http.HttpProxyClient;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.TextStringBuilder;

/**
 * Replaces TRES encrypted values (type 3 and type 4) in a text by anchors, decrypts them in batches
 * and puts the plain values back in the text.
 * <p>
 * When a value in a batch of more than one value fails, only that value is retried on its own.
 */
class BaseTresText {

  static final String ANCHOR_START = "{{_";

  private static final Pattern TYPE3_PATTERN = Pattern.compile("3::[0-9a-f-]+::[:/+=a-zA-Z0-9]*::[:/+=a-zA-Z0-9]*::[/+=a-zA-Z0-9]+");

  TextStringBuilder dataBuilder;
  /**
   * number tres values found.
   */
  private int count = 0;
  private int startPos;
  /**
   * tres found, but not yet requested, decrypted, and replaced.
   */
  final Map<String, String> pendingValues = LinkedHashMap.newLinkedHashMap(128);
  /**
   * some exception during decryption.
   */
  private Throwable thrown = null;
  /**
   * First error string encountered during decryption.
   */
  private String firstError = null;
  /**
   * Position where first error was encountered in the decrypted data.
   */
  private int errorOffset = -1;
  /**
   * pendingValues.size()
   */
  private int remaining;
  /** system time in milliseconds, taken right before decoding starts **/
  private long startTime;

  /**
   * Finds all TRES encrypted values (type 3 and 4) in the data and replaces them with anchor text.
   * The encrypted values are memorized by anchor, in the order encountered.
   *
   * @param data text value containing any number of TRES (type 3 and 4) encrypted values.
   */
  BaseTresText(String data) {
    this(data, 250000);
  }

  BaseTresText(String data, int lookAhead) {
    // Number of lookAhead-sized stripes, rounded up; with 250000 and a length of 600000 this is 3,
    // and an empty string still gives 1 stripe.
    int stripes = (data.length() - 1) / lookAhead + 1; // even if length == 0, still work to do
    TextStringBuilder[] dataBuilders = new TextStringBuilder[stripes];
    dataBuilders[0] = new TextStringBuilder(data);

    int index; // just a loop variable
    // Each pass cuts the first lookAhead characters off the current builder into a new one and
    // moves the rest to the next slot, so only the last stripe can be shorter than lookAhead.
    for (index = 0; dataBuilders[index].length() > lookAhead; index++) {
      dataBuilders[index + 1] = dataBuilders[index];
      dataBuilders[index] = new TextStringBuilder(
          dataBuilders[index + 1].substring(0, lookAhead)); // so, duplicates data in heap
      dataBuilders[index + 1].delete(0, lookAhead);
    }

    for (TextStringBuilder stripe : dataBuilders) { // find TRES values per stripe
      dataBuilder = stripe;
      // Scanning per stripe keeps each indexOf and replaceAll on a builder of at most lookAhead
      // characters; values cut in two by a stripe boundary are not found here.
      while (builderFindAndReplaceTresValue("3")) {
      }
      // startPos belongs to the current builder and must start again at 0 for the next type and
      // for the next stripe.
      startPos = 0; // reset
      while (builderFindAndReplaceTresValue("4")) {
      }
      startPos = 0; // reset
    }

    dataBuilder = dataBuilders[0];  // collect everything back into the first stripe
    for (index = 1; index != stripes; index++) { // append all others, back into one
      dataBuilder.append(dataBuilders[index]);
      dataBuilders[index].clear(); // help GC a little, less memory
      dataBuilders[index] = null;
    }

    // A second pass over the joined text picks up values that crossed a stripe boundary; values
    // already replaced are anchors now and no longer match.
    while (builderFindAndReplaceTresValue("3")) { // things at boundary of lookahead
    }
    startPos = 0; // reset
    while (builderFindAndReplaceTresValue("4")) {
    }
    startPos = 0; // reset
    // Anchor numbers are 0 to count-1, one for each distinct value, so progress starts with
    // everything still to do.
    remaining = count;
  }

  /**
   * Scans for the next TRES value, starting at {@link #startPos}, replacing the TRES value with an
   * anchor.
   *
   * @param type3Or4 "3" or "4".
   * @return true when a candidate was found, so scanning should go on.
   */
  boolean builderFindAndReplaceTresValue(String type3Or4) {
    // e.g. 3::dbb24c48-6c86-4a5a-a3ec-53d7633bf43b::mSDNQQ...
    int start = dataBuilder.indexOf(type3Or4 + "::", startPos);
    if (start < 0) {
      return false;
    }
    // A negative end means the text after start holds too few "::" separators or is shorter than
    // the fixed tail, and scanning for this type stops completely.
    int last = "3".equals(type3Or4) ? endOfType3TresValue(dataBuilder, start) : endOfType4TresValue(dataBuilder,
        start);
    if (last < 0) {
      return false;
    }
    String tres = dataBuilder.substring(start, last); // copies
    if (!isValidTres(type3Or4, tres)) {
      // A candidate that fails validation stays in the text; moving past its prefix stops the next
      // indexOf from finding it again.
      startPos = start + 3; // Skip 3 chars while looking for another 3::
      return true;
    }
    // Identical values share one anchor and are sent only once, so count is the number of distinct
    // values.
    dataBuilder.replaceAll(tres, anchor(count)); // replaces ALL identical TRES occurrences
    pendingValues.put("tres:" + count, tres);
    count++;
    // The anchor text is shorter than the value, so start + 5 falls inside or after the anchor and
    // never skips a later prefix.
    startPos = start + 5; // Skip 5 chars while looking for another 3::
    return true;
  }

  /**
   * A value that <i>looks</i> like TRES but does not match the type 3 pattern is never sent through
   * TRES.
   *
   * @param type3Or4 a "4" is always accepted. A "3" must match {@link #TYPE3_PATTERN}.
   * @param tres     substring in [{@link #dataBuilder}].
   * @return [tres] may be forwarded through TRES.
   */
  private boolean isValidTres(String type3Or4, String tres) {
    if ("3".equals(type3Or4)) {
      return TYPE3_PATTERN.matcher(tres).matches();
    }
    return true; // type 4 is not validated
  }

  /**
   * Returns the exclusive end of a type 3 value: three "::" after the prefix, then exactly 44
   * characters, or -1 when the text ends first.
   */
  int endOfType3TresValue(TextStringBuilder dataBuilder, int start) {
    // e.g. 3::fed4ccf5-5038-41e7-8208-446b90715844::C::L::mSDNQQa7RnqxgI3lvUWGRP563Vk=
    int last = dataBuilder.indexOf("::", start + 3);
    if (last < 0) {
      return last;
    }
    last = dataBuilder.indexOf("::", last + 2);
    if (last < 0) {
      return last;
    }
    last = dataBuilder.indexOf("::", last + 2);
    if (last < 0) {
      return last;
    }
    last += 2;
    last += 44; // fixed length of the encrypted part
    if (last > dataBuilder.length()) {
      return -1;
    }
    return last; // exclusive
  }

  /**
   * Same as the type 3 case, also with three "::" after the prefix before the 44 fixed characters.
   */
  int endOfType4TresValue(TextStringBuilder dataBuilder, int start) {
    // e.g. 4::dbb24c48-6c86-4a5a-a3ec-53d7633bf43b::a42a7936d4836ee2e99bed8ef5878a6ca0a5fa26a585c50a4cde7e844fb51fb9::0705bc59d056257645c63a6764b52f742ef9b73155b6811faea7fad341a3ed70::mSDNQQa7RnqxgI3lvUWG.....P563Vk=
    int last = dataBuilder.indexOf("::", start + 3);
    if (last < 0) {
      return last;
    }
    last = dataBuilder.indexOf("::", last + 2);
    if (last < 0) {
      return last;
    }
    last = dataBuilder.indexOf("::", last + 2);
    if (last < 0) {
      return last;
    }
    last += 2;
    last += 44; // fixed length of the encrypted part
    if (last > dataBuilder.length()) {
      return -1;
    }
    return last; // exclusive
  }

  /**
   * Decrypts all found TRES values in batches and puts the plain values back in the text.
   *
   * @param tresCredentials for TRES
   * @param httpClientFactory HTTP client used to reach TRES.
   * @param batchSize maximum total length of the values per batch.
   * @return success, each value has been decrypted. If one value fails, false is returned.
   */
  boolean decrypt(TresCredentialsBean tresCredentials, HttpProxyClient httpClientFactory, int batchSize) {
    startTime = System.currentTimeMillis(); // reset
    TresRecordContextFactory tresEncryptor = new TresRecordContextFactory();
    tresEncryptor.setCredentials(tresCredentials);
    tresEncryptor.setHttpProxyClientFactory(httpClientFactory);
    tresEncryptor.setMustMatchRegex(null);
    return decrypt(tresEncryptor, batchSize);
  }

  /**
   * Every batch is tried even after a failure; success is evaluated first in the AND so the call
   * is never skipped.
   */
  private boolean decrypt(TresRecordContextFactory tresEncryptor, int batchSize) {
    boolean success = true;
    while (!pendingValues.isEmpty()) {
      success = decrypt(tresEncryptor, snipBatch(batchSize)) && success;
      remaining = pendingValues.size();
    }
    return success;
  }

  /**
   * Decrypts one batch of TRES values and replaces their anchors in the data.
   *
   * @param tresEncryptor factory for the contexts that do the decryption.
   * @param batch snipped batch of tres values, keyed by anchor key.
   * @return true on success. False if just one value could not be obtained from TRES. On failure,
   *     either thrown or firstError will be set
   */
  private boolean decrypt(TresRecordContextFactory tresEncryptor, Map<String, String> batch) {
    PseudonimizationRecordContext ctx = initializeContext(tresEncryptor, batch);
    try {
      // The helper returns true when an error happened, so the result is inverted to mean success.
      return !readFromDecryptingContext(tresEncryptor, ctx, batch);
    } catch (RuntimeException rte) { // runtime = unchecked
      thrown = rte;
      if (rte.getCause() != null) {
        // The cause is stored when there is one, so the reported exception is the one that failed
        // inside the wrapper.
        thrown = rte.getCause();
      }
      return false;
    } catch (Exception e) {
      thrown = e;
      return false;
    }
  }

  private boolean readFromDecryptingContext(TresRecordContextFactory tresEncryptor,
      PseudonimizationRecordContext ctx,
      Map<String, String> batch) {
    boolean localError = false;
    for (Map.Entry<String, String> entry : batch.entrySet()) {
      String key = entry.getKey();
      String plain = ctx.getValue(key); // this was initialized with tres values
      String retried;
      // For a TRES error the encrypted value is put back in place of the anchor, so the output
      // never holds a bare anchor.
      if (plain.startsWith("[TRES-ERROR:")) { // TRES reported an error, keep the encrypted value
        storeFirstError(anchor(key), plain);
        replaceAll(anchor(key), entry.getValue());
        localError = true;
      } else if (isDecryptionSuccessful(entry.getValue(), plain)) {
        replaceAll(anchor(key), plain);
      } else if (batch.size() > 1 && (retried = retrySingleValue(tresEncryptor, entry.getValue()))
          != null) {
        replaceAll(anchor(key), retried);
      } else { // still exception
        ctx.getValue("magic:tresException"); // provoke error
        storeFirstError(anchor(key), plain);
        // The value returned by TRES is placed in the output at the anchor position.
        replaceAll(anchor(key), plain); // place TRES error in output
        localError = true;
      }
    }
    return localError;
  }

  void replaceAll(String anchor, String plain) {
    dataBuilder.replaceAll(anchor, plain);
  }

  /**
   * Initialize a new context with all the encrypted values in the [batch].
   *
   * @param tresEncryptor factory for the context.
   * @param batch with key-value pairs which will be decrypted.
   * @return a context for the key-value pairs, which when requested, will load and decrypt data.
   */
  private PseudonimizationRecordContext initializeContext(TresRecordContextFactory tresEncryptor,
      Map<String, String> batch) {
    PseudonimizationRecordContext ctx = tresEncryptor.createRecordContext();
    for (Map.Entry<String, String> e : batch.entrySet()) {
      ctx.setValue(e.getKey(), e.getValue());
    }
    return ctx;
  }

  private void storeFirstError(String anchor, String plain) {
    if (firstError == null) {
      // The offset is taken before the anchor is replaced, because the anchor text is what gets
      // located.
      int offset = calculateOffset(dataBuilder, anchor);
      firstError = plain;
      errorOffset = offset;
    }
  }

  /**
   * @param dataBuilder encoded data.
   * @param key anchor to look for.
   * @return offset of the anchor, or -1 if not found.
   */
  int calculateOffset(TextStringBuilder dataBuilder, String key) {
    return StringUtils.indexOf(dataBuilder, key);
  }

  /**
   * Try again, decrypting a single value in its own context.
   *
   * @param tresEncryptor factory for the new context.
   * @param tresValue just one from a big batch.
   * @return plain text, or null if decryption failed or returned the value unchanged.
   */
  String retrySingleValue(TresRecordContextFactory tresEncryptor, final String tresValue) {
    String label = "tres:retry";
    PseudonimizationRecordContext ctx = tresEncryptor.createRecordContext();
    ctx.setValue(label, tresValue);
    try {
      String plain = ctx.getValue(label);
      if (tresValue.equals(plain) || plain.startsWith("[TRES-ERROR:")) { // retry failed
        return null;
      }
      return plain;
    } catch (Exception e) { // bad luck
      return null;
    }
  }

  /**
   * Decryption counts as failed only when the result still looks like a TRES value and equals the
   * value that was sent.
   *
   * @param expect value that was sent to TRES
   * @param plain value returned by TRES
   * @return true if decryption succeeded.
   */
  boolean isDecryptionSuccessful(String expect, String plain) {
    // Anything that no longer starts with "3::" or "4::" counts as decrypted, even if it matches
    // the sent value.
    return !plain.matches("^[34]::.*") || !plain.equals(expect);
  }

  /**
   * Also removes the snipped values from [pendingValues].
   *
   * @param max stop adding values once their total length reaches this.
   * @return snipped values from {@link #pendingValues}.
   */
  Map<String, String> snipBatch(int max) {
    Map<String, String> snipped = new LinkedHashMap<>();
    int size = 0;
    for (Iterator<Map.Entry<String, String>> i = pendingValues.entrySet().iterator();
        i.hasNext() && size < max;
    ) {
      Map.Entry<String, String> e = i.next();
      snipped.put(e.getKey(), e.getValue());
      size += e.getValue().length();
      i.remove();  // remove and iterate in one
    }
    return snipped;
  }

  private String anchor(int count) {
    return anchor("tres:" + count);
  }

  private String anchor(String key) {
    // For example, key "tres:7" gives the anchor "{{_tres:7}}".
    return ANCHOR_START + key + "}}";
  }

  public Throwable getThrown() {
    return thrown;
  }

  public String getFirstError() {
    return firstError;
  }

  @Override
  public String toString() {
    return dataBuilder.toString();
  }

  public int getCount() {
    return count;
  }

  public ProgressInformation getProgress() {
    return new ProgressInformation(this, startTime, remaining, count);
  }

  public int getErrorOffset() {
    return errorOffset;
  }

}
