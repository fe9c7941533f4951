/*
 * Checks that DefaultProcessingResult returns its errors in the order of the sorter set on it
 * (fatal first, then by line number) and that it reports a fatal error.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

import org.junit.jupiter.api.Test;

class DefaultProcessingResultTest {

    private static ValidationDescription error(int code, String sourceRef, boolean fatal) {
        return new ValidationDescription(code, "BSN", "fout", "", sourceRef, fatal, null);
    }

    @Test
    void errorsComeInTheSorterOrder() {
        DefaultProcessingResult result = new DefaultProcessingResult();
        result.setErrorSorter(new FatalFirstComparator().thenComparing(new LineNumberComparator()));
        result.addErrorDesc(error(101, "regel 10", false));
        result.addErrorDesc(error(102, "regel 9", false));
        result.addErrorDesc(error(1000, "", true));

        // 1000 is fatal and comes first; 102 on regel 9 comes before 101 on regel 10 although it
        // was added later.
        assertEquals(List.of(1000, 102, 101), result.getErrors().stream().map(ValidationDescription::getCode).toList());
        assertTrue(result.isThereAnyFatalError());
    }
}
