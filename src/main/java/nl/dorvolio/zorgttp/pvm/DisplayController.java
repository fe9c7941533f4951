package nl.dorvolio.zorgttp.pvm;

/**
 * The user interface's side of a run: asks before sending and shows technical errors.
 */
public interface DisplayController {
    /**
     * True only when sending should go ahead; may block until answered.
     */
    boolean confirmSend(ProcessingResult result);

    AppExitCode getExitCodeOnAbort();

    void showTechError(String message, String cause);
}
