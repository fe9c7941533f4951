package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.dorvolio.zorgttp.pvm.services.tres.TresEncryptionService;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract implementation that provides for a frequently needed quality of implementations
 * of AttributeReplacers that replace an attribute value with a {@link TresEncryptionService}
 * service call.
 * <p>
 * The quality described is the bundling of many input values together into a single request
 * to maximise the efficiency for large data sets.
 * <p>
 * For additional reference, see also {@link AttributeReplacer} and {@link AttributeReplaceInputFactory}.
 * <p>
 * The {@link #encryptUsingCache(String) encryptUsingCache} method can be used by implementers of this
 * abstract class to provide the cache functionality.
 */
public abstract class AbstractAttributeTRESEncryptor extends AbstractAttributeReplacer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAttributeTRESEncryptor.class);

    private static final int MAX_PER_REQUEST = 500;
    private static final String NULL_STRING = null;
    private TresEncryptionService tres = null;
    /**
     * Entries hold plaintext on the left and ciphertext on the right, which stays null until
     * encrypted. Copy-on-write lets the loop iterate while entries are added or removed elsewhere.
     */
    private List<Pair<String,String>> cache = new CopyOnWriteArrayList<>();
    private int maxPerRequest = MAX_PER_REQUEST;
    private int lengthLimit = 512;

    /**
     * Encrypt the plaintext value specified, while ensuring at least one TRES {@link TresEncryptionService#encrypt(Map) encryption-request}
     * for the first call and any subsequent call when the specified plaintext has not been encrypted yet.
     * <p>
     * The parameter that determines the number of values handled in one encryption-request can be changed through
     * {@link #setMaxPerRequest}. The default value is 500.
     * <p>
     * A minimal amount of validation can be added through the use of {@link #setLengthLimit(int)}.
     *
     * @param plaintext the input
     * @return the encrypted output for the {@code plaintext}
     */
    protected String encryptUsingCache(String plaintext) {
        Pair<String, String> match = null;
        List<Pair<String, String>> todo = new ArrayList<>();
        for (Pair<String, String> e : cache) {
            // Only the first entry with the same plaintext counts as the match. Later duplicates
            // are still collected into the batch as pending work.
            if (match == null && Objects.equals(e.getLeft(), plaintext)) {
                match = e;
                if (match.getValue() != null) {
                    // already encrypted!
                    break;
                } // else, continue to bundle this one...
                // NOTE: we still need more values to bundle in the request ...
            } else if (todo.size() < maxPerRequest && e.getRight() == null) {
                // collect unencrypted entries to send along in the same request
                todo.add(e);
                // Stop scanning only when the batch is full and the requested value was found,
                // otherwise keep looking for it. With the default of 500, the match is added on
                // top, giving up to 501 values per request.
                if (todo.size() == maxPerRequest && match != null) {
                    // we have work to do.
                    break;
                }
            }
        }

        // the input was not in the cache yet
        if (match == null) {
            // This throws UnacceptableInputException for values above lengthLimit before any
            // service call. Null input is allowed and compared null-safely.
            validate(plaintext, lengthLimit); // cheaper than possibly requesting an expensive result for nothing
            match = MutablePair.of(plaintext, NULL_STRING);
        }
        if (match.getRight() == null) {
            // no encrypted value yet: encrypt it together with the collected batch
            todo.add(match);

            // Every entry in the batch gets its value set in place, including entries still in the
            // cache, so later calls for those plaintexts find them already encrypted.
            encryptCacheEntries(todo);
        }

        // now, know that we have a mapping
        cache.remove(match);
        return match.getRight();
    }

    private void encryptCacheEntries(List<Pair<String, String>> todo) {
        int i = 0;
        Map<String, String> input = new HashMap<>(todo.size());
        for (Pair<String,String> e : todo) {
            // Keys are positional ("pc0", "pc1", ...) rather than plaintexts, so duplicate
            // plaintexts in one batch still each get a slot.
            input.put("pc" + i, e.getKey());
            i++;
        }
        Map<String, String> output = takeToTRES(input);
        i = 0;
        for (Pair<String,String> e : todo) {
            String result = output.get("pc" + i);
            if (result == null) {
                // A missing result is stored as the "TRES-EMPTY" marker so that the entry counts
                // as done and is not requested again. Without a configured service, every value
                // gets this marker.
                result = "TRES-EMPTY";
            }
            e.setValue(result);
            i++;
        }
    }

    private Map<String, String> takeToTRES(Map<String, String> input) {
        LOGGER.debug("{}oing to TRES with {}", tres == null ? "NOT g" : "G", input.size());
        if (tres == null) {
            // With no service set, the request is skipped and an empty map is returned, which
            // makes every entry fall back to the marker.
            return new HashMap<>();
        }
        return tres.encrypt(input);
    }

    /**
     * Similar effect to {@link #encryptUsingCache(String) encryptUsingCache}, but without needing to actually trigger an encryption run.
     * @param plain Value to load in the cache
     */
    protected void loadInCache(String plain) {
        try {
            validate(plain, lengthLimit);
            cache.add(MutablePair.of(plain, NULL_STRING));
        } catch (UnacceptableInputException e) {
            // too long: not cached
        }
    }

    protected void validate(String plain, int lengthLimit) throws UnacceptableInputException {
        if (plain == null) {
            return; // we can handle null inputs !
        }
        // A limit of zero or less turns the check off.
        if (lengthLimit > 0 && plain.length() > lengthLimit) {
            throw new UnacceptableInputException("Not accepting input above length " + lengthLimit + ", got " + plain.length());
        }
    }

    public void setLengthLimit(int limit) {
        lengthLimit = limit;
    }

    /**
     * The number of entries to send to TRES in one request.
     * @param maxPerRequest the number of entries to send in one request.
     */
    public void setMaxPerRequest(int maxPerRequest) {
        this.maxPerRequest = maxPerRequest;
    }

    public void setTres(TresEncryptionService tres) {
        this.tres = tres;
    }

    public static class UnacceptableInputException extends RuntimeException {
        public UnacceptableInputException(String s) {
            super(s);
        }
    }
}
