package nl.dorvolio.zorgttp.pvm.service.formulas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;

import org.junit.jupiter.api.Test;

/**
 * The formulas that LA1L and the date masking use besides md5.
 */
class FormulasTest {

    @Test
    void rightNotUpperMd5AndSha3() throws Exception {
        Formulas formulas = new Formulas();
        formulas.setMd5(MD5Impl.getInstance());

        assertEquals("KEY", formulas.right("IVV_KEY", 3));
        assertEquals("IVV", formulas.right("IVV", 24));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", formulas.notUpperMD5("abc"));
        assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532",
                HexFormat.of().formatHex(formulas.sha3("abc".getBytes(StandardCharsets.US_ASCII))));
    }
}
