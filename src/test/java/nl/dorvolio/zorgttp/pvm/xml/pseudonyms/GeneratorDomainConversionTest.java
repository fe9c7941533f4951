/*
 * Sets up a GeneratorDomainConversion on label bsn_patient with prefix OS and type B. It checks
 * that a first-generation OS1B pseudonym in that field comes out as an OS2B value behind the
 * bracketed drmlabel. It also checks that an empty record gives null once the conversion is not
 * mandatory.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

import org.junit.jupiter.api.Test;

/**
 * Which incoming pseudonyms the domain conversion takes over.
 */
class GeneratorDomainConversionTest {

    @Test
    void takesOnlySecondGenerationOfItsType() throws Exception {
        GeneratorDomainConversion conversion = new GeneratorDomainConversion();
        conversion.setLabel("bsn_patient");
        conversion.setPrefix("OS");
        conversion.setType("B");
        conversion.setDrmlabel("D");
        // Called after the setters and before any generate.
        conversion.afterPropertiesSet();
        DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
        String value = "64E2B28ED2846617064E13DE1544";

        pc.setValue("bsn_patient", "OS1B" + value);
        // The result is the drmlabel in brackets, then the prefix, generation 2 and the type, then
        // 28 spaces for the body.
        assertEquals("[D]OS2B" + " ".repeat(28), conversion.generate(pc));

        // Only with mandatory off does a record without the label give null.
        conversion.setMandatory(false);
        assertNull(conversion.generate(new DefaultPseudonimizationRecordContext()));
    }
}
