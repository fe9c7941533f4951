package nl.dorvolio.zorgttp.pvm.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionOccurrence;

import org.junit.jupiter.api.Test;

class DefaultProcessingResultTest {

    private static ValidationDescription error(int code, String sourceRef, boolean fatal) {
        return new ValidationDescription(code, "BSN", "fout", "", sourceRef, fatal, null);
    }

    @Test
    void ignoredCodesAreDroppedAndEachCodeIsCappedButCounted() {
        DefaultProcessingResult result = new DefaultProcessingResult(List.of(7));
        result.setMaxSameTypeError(2);
        result.addErrorDesc(error(7, "1", true));
        assertFalse(result.isThereAnyError());

        for (int line = 1; line <= 3; line++) {
            result.addErrorDesc(error(101, String.valueOf(line), false));
        }
        assertTrue(result.isThereAnyError());
        assertFalse(result.isThereAnyFatalError());
        assertEquals(2, result.getErrors().size());
        ValidationDescriptionOccurrence occurrence = result.getErrorsSummary().iterator().next();
        assertEquals(101, occurrence.getDescription().getCode());
        assertEquals(3, occurrence.getOccurrence());
    }

    @Test
    void errorsComeInTheSorterOrder() {
        DefaultProcessingResult result = new DefaultProcessingResult();
        result.setErrorSorter(new FatalFirstComparator().thenComparing(new LineNumberComparator()));
        result.addErrorDesc(error(101, "regel 10", false));
        result.addErrorDesc(error(102, "regel 9", false));
        result.addErrorDesc(error(1000, "", true));

        assertEquals(List.of(1000, 102, 101), result.getErrors().stream().map(ValidationDescription::getCode).toList());
        assertTrue(result.isThereAnyFatalError());
    }
}
