/*
 * An immutable record of one reported finding; the processing result and the report comparators
 * only read it.
 */
package nl.dorvolio.zorgttp.pvm.core;

/**
 * One validation error or warning, reported on a record or on the whole file.
 */
public class ValidationDescription {
    /**
     * The error code: the key under which the processing result counts occurrences and against
     * which its ignore list is checked.
     */
    private final int code;
    private final String field;
    private final String errorMsg;
    private final String content;
    /**
     * The line or record reference; the line-number ordering sorts on the first run of digits in
     * it.
     */
    private final String sourceRef;
    /**
     * A single fatal description is enough to make the whole processing result report a fatal
     * error.
     */
    private final boolean fatal;
    private final String additionalSourceRef;

    public ValidationDescription(int code, String field, String errorMsg, String content, String sourceRef,
                                 boolean fatal, String additionalSourceRef) {
        this.code = code;
        this.field = field;
        this.errorMsg = errorMsg;
        this.content = content;
        this.sourceRef = sourceRef;
        this.fatal = fatal;
        this.additionalSourceRef = additionalSourceRef;
    }

    public int getCode() {
        return code;
    }

    public String getField() {
        return field;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getContent() {
        return content;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public boolean isFatal() {
        return fatal;
    }

    public String getAdditionalSourceRef() {
        return additionalSourceRef;
    }

}
