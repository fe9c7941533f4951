/*
 * Runs record validators the way a delivery does: beforeFirstRecord, validate for each record,
 * then afterLastRecord. It collects every non-null ValidationDescription. The tests cover
 * delegation by record type, counting errors into one summary, and finding duplicate values
 * through a bounded in-memory map or through buckets in a working directory. They also cover
 * checks on the set of values found in a whole delivery, and the domain prefix of a pseudonym.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.std.ConditionalValidationDelegator;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.validation.palga.UniqByMapMaxSizedValidator;
import nl.dorvolio.zorgttp.pvm.xml.validation.uniq.UniqValidator;
import nl.dorvolio.zorgttp.pvm.xml.validation.uniq.WorkingDirFileBucket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the record validators rest on: delegation, uniqueness across records and ranges.
 */
class ValidatorRulesTest {

    @TempDir
    File dir;

    /**
     * Each record carries one labelled value; sourceRef and type are what the validators report
     * and filter on.
     */
    private static DefaultPseudonimizationRecordContext record(String sourceRef, String type, String label, String value) {
        DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
        pc.setSourceRef(sourceRef);
        pc.setType(type);
        pc.setValue(label, value);
        return pc;
    }

    private static NotEmptyValidator notEmpty(String label, int code) {
        NotEmptyValidator v = new NotEmptyValidator();
        v.setLabel(label);
        v.setCode(code);
        return v;
    }

    /** Runs the validator over the values as one delivery; the errors of the records and of the end. */
    private static List<ValidationDescription> run(PseudonimizationRecordContextValidator v, String label, String... values) {
        // sourceRef is the 1-based position of the value, and every record has type patient. Each
        // run calls beforeFirstRecord again, so validators can be reused between runs.
        List<ValidationDescription> errors = new ArrayList<>();
        v.beforeFirstRecord();
        for (int i = 0; i < values.length; i++) {
            ValidationDescription d = v.validate(record(String.valueOf(i + 1), "patient", label, values[i]));
            if (d != null) errors.add(d);
        }
        ValidationDescription end = v.afterLastRecord();
        if (end != null) errors.add(end);
        return errors;
    }

    @Test
    void delegatorsFilterByTypeAndCountErrors() {
        ConditionalValidationDelegator conditional = new ConditionalValidationDelegator();
        conditional.setDelegate(notEmpty("built-in:initials", 106));
        conditional.setInclude(List.of("patient"));
        // A contact record is outside the include list, so its empty value yields null rather than
        // the delegate's code 106.
        assertNull(conditional.validate(record("1", "contact", "built-in:initials", "")));
        assertEquals(106, conditional.validate(record("2", "patient", "built-in:initials", "")).getCode());

        CountingDelegator counting = new CountingDelegator();
        counting.setValidator(notEmpty("x", 1));
        counting.setCode(107);
        counting.setFatalThreshold(1);
        // Two of the four values are empty. No error is returned for a single record; one end
        // description has code 107, content "2" (the count), and is fatal against a threshold of
        // 1.
        List<ValidationDescription> errors = run(counting, "x", "a", "", "b", "");
        assertEquals(1, errors.size());
        assertEquals(107, errors.get(0).getCode());
        assertEquals("2", errors.get(0).getContent());
        assertTrue(errors.get(0).isFatal());
        // The same delegator with no empty values reports nothing, so the count from the previous
        // run does not carry over.
        assertTrue(run(counting, "x", "a", "b").isEmpty());
    }

    @Test
    void duplicatesAreFoundAcrossBucketsAndAfterEviction() {
        WorkingDirService workingDir = new WorkingDirService();
        workingDir.setBaseDir(dir);
        UniqValidator uniq = new UniqValidator();
        uniq.setWorkingDirService(workingDir);
        uniq.setLabel("bsn");
        uniq.setCode(108);
        // A threshold of 3 against ten values puts most values past that limit; the repeated 3 at
        // record 10 must still be found.
        uniq.setThreshold(3);
        try {
            // Values 5 to 6 are distinct, then 3 comes again, so exactly one duplicate, at
            // sourceRef 10.
            List<ValidationDescription> errors = run(uniq, "bsn", "5", "1", "9", "3", "7", "2", "8", "4", "6", "3");
            assertEquals(1, errors.size());
            assertEquals("10", errors.get(0).getSourceRef());
            assertTrue(run(uniq, "bsn", "1", "2", "3", "4", "5").isEmpty());
        } finally {
            uniq.setThreshold(1000000);
        }

        // Map size 2 over a, b, a, c, a: record 3 repeats a and gives 109; record 4 adds c, a
        // third entry, and gives 199. Record 5 adds nothing to the list.
        UniqByMapMaxSizedValidator byMap = new UniqByMapMaxSizedValidator(2);
        byMap.setLabel("nr");
        byMap.setCode(109);
        byMap.setCodeTooMany(199);
        byMap.setMessageTooManyEntries("te veel");
        List<ValidationDescription> found = run(byMap, "nr", "a", "b", "a", "c", "a");
        assertEquals(List.of(109, 199), found.stream().map(ValidationDescription::getCode).toList());
        assertEquals("4", found.get(1).getSourceRef());
    }

    @Test
    void bucketKeepsItsValuesWhenWritingItsFileFails() {
        WorkingDirService workingDir = new WorkingDirService();
        workingDir.setBaseDir(dir);
        // Every write to the bucket's file throws. PrintWriter swallows the IOException, so
        // minimize does not fail.
        WorkingDirFileBucket bucket = new WorkingDirFileBucket() {
            @Override
            protected PrintWriter createWriter(File f) throws IOException {
                return new PrintWriter(new FilterWriter(super.createWriter(f)) {
                    @Override
                    public void write(String s, int off, int len) throws IOException {
                        throw new IOException("schijf vol");
                    }
                });
            }
        };
        bucket.setWorkingDirService(workingDir);
        // 123 is new, so it is added; after the failed minimize it is still known and the second
        // add is refused.
        assertTrue(bucket.addIfUnique("123", "1"));
        bucket.minimize();
        assertFalse(bucket.addIfUnique("123", "2"));
    }

    @Test
    void rangesLookAtTheWholeDelivery() {
        OneOfRangeValidator oneOf = new OneOfRangeValidator();
        oneOf.setLabel("zorgsoort");
        oneOf.setExpectedRange(List.of("fysio", "ggz"));
        // Case, surrounding blanks and empty values make no difference: FYSIO counts as fysio.
        assertTrue(run(oneOf, "zorgsoort", "fysio", " FYSIO", "").isEmpty());
        // Both values come from the range, but a delivery may use only one; the content names ggz,
        // the value that differs.
        assertEquals("ggz", run(oneOf, "zorgsoort", "fysio", "fysio", "ggz").get(0).getContent());
        assertFalse(run(oneOf, "zorgsoort", "fysio", "tandarts").isEmpty());

        ValueRangeValidator range = new ValueRangeValidator();
        range.setLabel("spoed");
        range.setExpectedRange(List.of("J", "N"));
        // For J/N, the pair ja and N passes and the pair ja and nee fails with content "j, n"; a
        // run with no values passes.
        assertTrue(run(range, "spoed", "ja", "N").isEmpty());
        assertEquals("j, n", run(range, "spoed", "ja", "nee").get(0).getContent());
        assertTrue(run(range, "spoed").isEmpty());
    }

    @Test
    void aHashedPseudonymWithASlashIsOfItsOwnDomain() {
        SingleDomainValidator domain = new SingleDomainValidator();
        domain.setLabel("verwijzer");
        domain.setExpectedDomain("OS");
        domain.setCode(110);
        // The two values differ only in their prefix, so the slash in the hashed part does not
        // change the domain that is read.
        assertEquals(List.of(110), run(domain, "verwijzer", "XX-P-1-ab/cd==").stream().map(ValidationDescription::getCode).toList());
        assertTrue(run(domain, "verwijzer", "OS-P-1-ab/cd==").isEmpty());
    }
}
