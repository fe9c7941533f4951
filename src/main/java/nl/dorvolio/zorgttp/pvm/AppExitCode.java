package nl.dorvolio.zorgttp.pvm;

/**
 * The outcome of one run; its number is the exit status of the program.
 */
public enum AppExitCode {
    /**
     * Each number is the process exit status, so callers' scripts depend on these values.
     */
    EXIT_CODE_OK(0),
    EXIT_CODE_TECH_ERR(1),
    EXIT_CODE_FATAL_VALIDATION_ERR(2),
    EXIT_CODE_UPLOADING_ERR(3),
    EXIT_CODE_USER_ABORT(4);

    private final int code;

    AppExitCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
