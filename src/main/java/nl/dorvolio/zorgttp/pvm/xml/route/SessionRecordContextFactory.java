package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.concurrent.ThreadLocalRandom;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.codec.binary.Hex;

/**
 * Record context factory that creates a record context with a random session id label pair in it. The
 * value is random and refreshed when a new file is processed, see {@link #beforeFirstRecord()}.
 *
 */
public class SessionRecordContextFactory
        implements PseudonimizationRecordContextFactory, PseudonimizationRecordContextValidator {

    public static final String DEFAULT_LABEL_FOR_SESSION_ID = "sessionId";

    /**
     * The initial fixed value applies until beforeFirstRecord is first called.
     */
    private final byte[] currentSessionId = new byte[] { 10,12,14,0,0,0,0,0 };

    private String label = DEFAULT_LABEL_FOR_SESSION_ID;

    @Override
    public PseudonimizationRecordContext createRecordContext() {
        return setSession(new DefaultPseudonimizationRecordContext());
    }

    /**
     * Eight bytes hex-encoded give a 16-character lowercase id.
     */
    private String getCurrentSession() {
        return String.valueOf(Hex.encodeHex(currentSessionId));
    }

    private void resetSession() {
        // All bytes of the existing array are overwritten in place; the array is never replaced.
        int zeroes = 0;
        for (int i = 0; i < currentSessionId.length; i++) {

            // each byte is taken from 0..127, so it never becomes negative
            int randomNum = ThreadLocalRandom.current().nextInt(0, 128);
            currentSessionId[i] = (byte)randomNum;
            if (currentSessionId[i] == 0) {
                zeroes++;
            }
        }
        // An all-zero id is rejected with an exception instead of a new draw; the chance is 1 in
        // 128^8.
        if (zeroes == currentSessionId.length) {
            throw new IllegalStateException("All zero sessionId");
        }
    }

    /**
     * Configure the label under which the session id is stored within each record context.
     *
     * @param label under which session is stored
     */
    public void setLabel(String label) {
        this.label = label;
    }

    protected <T extends PseudonimizationRecordContext> T setSession(T context) {
        // The id current at creation time is stored, so contexts created before a reset keep the
        // old id.
        context.setValue(label, getCurrentSession());
        return context;
    }

    /**
     * The factory is not used.
     */
    @Override
    public void setValidationDescriptionFactory( ValidationDescriptionFactory factory) {
    }

    /**
     * Currently returns <code>null</code> for each record.
     */
    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        return null;
    }

    /**
     * At each file the session is changed.
     */
    @Override
    public ValidationDescription beforeFirstRecord() {
        // Each file gets a new random session id for the contexts created after this call.
        resetSession();
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        return null;
    }
}
