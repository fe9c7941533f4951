package nl.dorvolio.zorgttp.pvm.services.serverresource;

/**
 * A managed resource could not be initialised, for example because it was loaded without
 * contents. The message is a translation key.
 */
public class ResourceInitialisationFailureException extends Exception {
    public ResourceInitialisationFailureException(String messageKey) {
        // The key is the message, so getMessage returns it untranslated.
        super(messageKey);
    }

    private static final long serialVersionUID = 1L;
}
