/*
 * Keeps one run's outcome for the reports. Validation errors pass the ignore list, are counted per
 * code, and are kept up to a per-code limit; pseudonym counters, header properties and run
 * metadata sit beside them. Methods that touch errors or header properties lock on the instance
 * and the two counters are atomic, so reports may arrive from several threads. Readers get copies,
 * so a report being rendered does not see later additions.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionOccurrence;

/**
 * The result of one run. Errors with a code on the ignore list are dropped; of each code at most
 * maxSameTypeError descriptions are kept, while all of them are counted.
 */
public class DefaultProcessingResult implements ProcessingResult {
    private final List<Integer> errorIgnoreList;
    private final List<ValidationDescription> errors = new ArrayList<>();
    /**
     * Keyed by error code, in the order in which codes first appear; each entry keeps the first
     * description of its code.
     */
    private final Map<Integer, ValidationDescriptionOccurrence> occurrences = new LinkedHashMap<>();
    private final Map<String, String> headerProperties = new LinkedHashMap<>();
    /**
     * Atomic, so counting needs no lock; the counter methods are not synchronized.
     */
    private final AtomicLong generatedPseudonymCount = new AtomicLong();
    private final AtomicLong emptyPseudonymCount = new AtomicLong();
    private Comparator<ValidationDescription> errorSorter;
    /**
     * The number of descriptions kept per code; a value of 0 keeps none while still counting them.
     */
    private int maxSameTypeError = 100;
    private boolean anyFatalError;
    private String appName;
    private String pvmVersion;
    private Date startProcessingDate;
    private Date endProcessingDate;
    private int sendingResult;

    public DefaultProcessingResult() {
        this(null);
    }

    public DefaultProcessingResult(List<Integer> errorIgnoreList) {
        // A null list means that no code is ignored.
        this.errorIgnoreList = errorIgnoreList == null ? List.of() : errorIgnoreList;
    }

    @Override
    public synchronized void addErrorDesc(ValidationDescription description) {
        // An ignored code leaves no trace: it is not counted, not kept, and cannot set the fatal
        // flag.
        if (errorIgnoreList.contains(description.getCode())) {
            return;
        }
        // Once set, the fatal flag stays set for the rest of the run.
        anyFatalError |= description.isFatal();
        ValidationDescriptionOccurrence occurrence =
                occurrences.computeIfAbsent(description.getCode(), c -> new ValidationDescriptionOccurrence(description));
        occurrence.increment();
        // With maxSameTypeError set to 2 and three errors of code 5, the count reaches 3 but only
        // the first two descriptions are kept.
        if (occurrence.getOccurrence() <= maxSameTypeError) {
            errors.add(description);
        }
    }

    /**
     * @return the kept errors, in the order of the error sorter.
     */
    public synchronized List<ValidationDescription> getErrors() {
        // Sorting a copy leaves the stored order intact; List.sort is stable, so equal errors keep
        // their reporting order, which FatalFirstComparator depends on.
        List<ValidationDescription> sorted = new ArrayList<>(errors);
        if (errorSorter != null) {
            sorted.sort(errorSorter);
        }
        return sorted;
    }

    /**
     * @return one entry per error code, with the number of times it occurred.
     */
    public synchronized Collection<ValidationDescriptionOccurrence> getErrorsSummary() {
        return new ArrayList<>(occurrences.values());
    }

    @Override
    public synchronized boolean isThereAnyError() {
        // Based on the counts rather than the kept list, so it is true even when the limit kept no
        // description.
        return !occurrences.isEmpty();
    }

    @Override
    public synchronized boolean isThereAnyFatalError() {
        return anyFatalError;
    }

    @Override
    public void addGeneratedPseudonym() {
        generatedPseudonymCount.incrementAndGet();
    }

    @Override
    public void addEmptyPseudonym() {
        emptyPseudonymCount.incrementAndGet();
    }

    @Override
    public long getGeneratedPseudonymCount() {
        return generatedPseudonymCount.get();
    }

    @Override
    public long getEmptyPseudonymCount() {
        return emptyPseudonymCount.get();
    }

    @Override
    public synchronized void addHeaderProperty(String path, String value) {
        // A second value for the same path replaces the first but keeps the first one's position.
        headerProperties.put(path, value);
    }

    public synchronized Map<String, String> getHeaderProperties() {
        return new LinkedHashMap<>(headerProperties);
    }

    public void setErrorSorter(Comparator<ValidationDescription> errorSorter) {
        this.errorSorter = errorSorter;
    }

    public void setMaxSameTypeError(int maxSameTypeError) {
        this.maxSameTypeError = maxSameTypeError;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPvmVersion() {
        return pvmVersion;
    }

    @Override
    public void setPvmVersion(String pvmVersion) {
        this.pvmVersion = pvmVersion;
    }

    public Date getStartProcessingDate() {
        return startProcessingDate;
    }

    @Override
    public void setStartProcessingDate(Date startProcessingDate) {
        this.startProcessingDate = startProcessingDate;
    }

    public Date getEndProcessingDate() {
        return endProcessingDate;
    }

    @Override
    public void setEndProcessingDate(Date endProcessingDate) {
        this.endProcessingDate = endProcessingDate;
    }

    public int getSendingResult() {
        return sendingResult;
    }

    @Override
    public void setSendingResult(int sendingResult) {
        this.sendingResult = sendingResult;
    }
}
