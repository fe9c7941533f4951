package nl.dorvolio.zorgttp.pvm.core;

/**
 * The first description of one error code, with the number of times that code was reported.
 */
public class ValidationDescriptionOccurrence {
    private final ValidationDescription description;
    /**
     * Starts at 0; DefaultProcessingResult increments right after creating it, so the first report
     * counts 1.
     */
    private long occurrence;

    public ValidationDescriptionOccurrence(ValidationDescription description) {
        this.description = description;
    }

    public ValidationDescription getDescription() {
        return description;
    }

    public long getOccurrence() {
        return occurrence;
    }

    /**
     * Not synchronized here; DefaultProcessingResult calls it only under its own lock.
     */
    public void increment() {
        occurrence++;
    }
}
