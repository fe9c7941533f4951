/*
 * IOException subtype for rejected header periods, so callers declaring IOException pass it on.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.io.IOException;

public class DocumentHeaderPeriodException extends IOException {
    public DocumentHeaderPeriodException(String cause) {
        super(cause);
    }
}
