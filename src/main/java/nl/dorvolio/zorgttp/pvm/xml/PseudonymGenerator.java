package nl.dorvolio.zorgttp.pvm.xml;

/**
 * <p>Functional interface
 * <p>Generator for pseudonyms.
 * <p>Implementing classes must implement the setXXX methods for properties so that these can be set through
 * the
 * configuration xml and it must contain a no-arg constructor.
 * <p>All values must be set prior to calling {@link #generate(PseudonimizationRecordContext)} (i.e. validation setup)
 * <p>If setters use illegal values, this should be reported and logged in such a way that it will
 * prevent the system to be
 * put into production mode
 */
public interface PseudonymGenerator {

    /**
     * Field widths for the prefix ("xx"), generation ("y") and type ("s"), making a 4-character
     * header before the value, e.g. "AB1X".
     */
    int LENGTH_PREFIX = 2;
    int LENGTH_GENERATION = 1;
    int LENGTH_TYPE = 1;

    /**
     * Generate the pseudonym based on the relevant setting and data from the current record
     *
     * @param pc - Context based on current record
     * @return full pseudonym for the current record or {@code null} when
     * pseudonym should be skipped. The format will be
     * [DRM-label]xxys followed by the pseudonymized value
     * <ul>
     *   <li>"[DRM-label]" is the optional DRM label</li>
     *   <li> "xx" carries the prefix</li>
     *   <li> "y" represents the generation</li>
     *   <li> "s" represents the type</li>
     * </ul>
     */
    String generate(PseudonimizationRecordContext pc);

}
