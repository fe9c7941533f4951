/*
 * Supplies sorted copies of the validation errors a report stores under "errors", ordered by code,
 * source reference, line number or a custom comparator. addContribution must run first, since it
 * registers the sorter in the report context and keeps that context as the source of errors. An
 * optional limit caps how many errors of the same code are returned.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

public class ErrorSorter implements ReportContributor {
    public static final String REPORT_KEY = "sorter";

    private Map<String, Object> reportContext;
    private boolean comparePerLine = true;
    /**
     * The default comparator treats all errors as equal, and List.sort is stable, so
     * getErrorsSorted keeps the stored order.
     */
    private Comparator<ValidationDescription> customComparator = (o1,o2) -> 0;

    public void setComparePerLine(boolean comparePerLine) {
        this.comparePerLine = comparePerLine;
    }

    /**
     * A negative value means no limit.
     */
    private int limit = -1;


    public String addContribution(Map<String, Object> reportContext) {
        reportContext.put(REPORT_KEY, this);
        this.reportContext = reportContext;
        return REPORT_KEY;
    }


    public List<ValidationDescription> getErrorsSortedByErrorCode() {
        return sortedErrors(new ErrorCodeComparator(comparePerLine));
    }

    public List<ValidationDescription> getErrorsSortedBySourceReference() {
        return sortedErrors(new SourceReferenceComparator());
    }

    public List<ValidationDescription> getErrorsSortedByLineNumber() {
        return sortedErrors(new LineNumberComparator());
    }

    public List<ValidationDescription> getErrorsSorted() {
        return sortedErrors(customComparator);
    }

    public List<ValidationDescription> sortedErrors(Comparator<ValidationDescription> comparator) {
        // Sorting a copy leaves the list in the report context untouched.
        return sortAndLimitedErrorsPerCode(new ArrayList<>(getErrorList()), comparator);
    }

    private List<ValidationDescription> getErrorList() {
        return (List<ValidationDescription>) reportContext.get("errors");
    }

    /**
     * Counts restart at each change of code between neighbouring entries, so the cap applies per
     * code only when the comparator puts equal codes next to each other. The first error of each
     * run is always kept, so a limit of 0 or 1 keeps one per code; with limit 2 and codes 5,5,5,8
     * the result is 5,5,8.
     */
    private List<ValidationDescription> sortAndLimitedErrorsPerCode(List<ValidationDescription> errorsInput, Comparator<ValidationDescription> comparator) {
        errorsInput.sort(comparator);
        if (limit < 0) {
            return errorsInput;
        }

        List<ValidationDescription> limitedErrors = new ArrayList<>();
        Iterator<ValidationDescription> iterator = errorsInput.iterator();
        if (iterator.hasNext()) {
            int errorsPerCodeCount = 1;
            ValidationDescription currentError = iterator.next();
            limitedErrors.add(currentError);
            while (iterator.hasNext()) {
                ValidationDescription error = iterator.next();
                if (error.getCode() == currentError.getCode()) {
                    if (errorsPerCodeCount < limit) {
                        limitedErrors.add(error);
                        errorsPerCodeCount++;
                    }
                } else {
                    currentError = error;
                    errorsPerCodeCount = 1;
                    limitedErrors.add(error);
                }
            }
        }
        return limitedErrors;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setCustomComparator(Comparator<ValidationDescription> customComparator) {
        this.customComparator = customComparator;
    }
}
