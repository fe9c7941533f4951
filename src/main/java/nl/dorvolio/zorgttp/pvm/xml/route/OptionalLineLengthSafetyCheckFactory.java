package nl.dorvolio.zorgttp.pvm.xml.route;

/**
 * Factory for {@link LineLengthSafety} instances, that either return this interface null
 * or a no-op version of it. The instances can be obtained of a type that checks the min
 * and max line length for a given record, or a type that doesn't.
 *
 */
public class OptionalLineLengthSafetyCheckFactory implements LineLengthSafetyFactory {

    /**
     * checking takes precedence: when it is true, nullOtherwise is ignored.
     */
    private boolean checking = false;

    /**
     * When true and not checking, newInstance returns null instead of a no-op instance, so callers
     * must handle null.
     */
    private boolean nullOtherwise = false;

    @Override
    public LineLengthSafety newInstance() {
        if (isChecking()) {
            return createCheckingInstance();
        }
        if (isNullOtherwise()) {
            return null;
        }
        return createNonCheckingInstance();
    }

    /**
     * Return an instance of the line length setter that accepts the data without any
     * checks of incoming field sizes or line sizes, i.e. no-op.
     *
     * @return instance to be used for storing the line length
     */
    protected LineLengthSafety createNonCheckingInstance() {
        return new UncheckedLineLength();
    }

    /** Instance to be used for storing the line length. */
    protected LineLengthSafety createCheckingInstance() {
        return new MinMaxLineLengthSafety();
    }

    /** Configure creation of checking line length instances. */
    public void setChecking(boolean checking) {
        this.checking = checking;
    }

    public boolean isChecking() {
        return checking;
    }

    public void setNullOtherwise(boolean nullOtherwise) {
        this.nullOtherwise = nullOtherwise;
    }

    public boolean isNullOtherwise() {
        return nullOtherwise;
    }
}
