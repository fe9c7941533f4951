/*
 * Checked exception carrying only a message, with no cause attached.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class ZipfileMissingTargetFileException extends Exception {
    public ZipfileMissingTargetFileException(String message) {
        super(message);
    }
}
