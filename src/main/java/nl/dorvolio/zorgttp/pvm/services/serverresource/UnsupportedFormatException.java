/*
 * Unchecked exception whose message puts a fixed phrase before the given format info.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

public class UnsupportedFormatException extends RuntimeException {
    public UnsupportedFormatException(String info) {
        super("Don't know how to handle format: " + info);
    }

    private static final long serialVersionUID = 1L;
}
