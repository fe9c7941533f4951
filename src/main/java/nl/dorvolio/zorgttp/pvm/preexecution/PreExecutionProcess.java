package nl.dorvolio.zorgttp.pvm.preexecution;

/**
 * A step that runs before the processing of a file.
 */
public interface PreExecutionProcess {
    ProcessResult execute();
}
