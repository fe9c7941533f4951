/*
 * Runs as one link in a chain of pre-execution processes: it clears abandoned working dirs and
 * then delegates to the next link.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.zorgttp.pvm.preexecution.ProcessResult;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CEMSTO implementation of {@link PreExecutionProcess}. Calls {@link WorkingDirService#cleanAbandonedWorkingDirs()}
 * and then returns the result of its {@link #next}, if any.
 */
public class WorkingDirCemstoImpl implements PreExecutionProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkingDirCemstoImpl.class);
    private PreExecutionProcess next;

    /**
     * Must be set before execute is called.
     */
    private WorkingDirService workingDirService;

    @Override
    public ProcessResult execute() {
        LOGGER.info("Executing pre-execution process: clean up abandoned working dirs");
        try {
            workingDirService.cleanAbandonedWorkingDirs();
        } catch (TechErrorException e) {
            // The checked exception is rethrown unchecked because execute does not declare it. A
            // failed cleanup stops the chain, so the next link does not run.
            throw new RuntimeException(e.getMessage(), e);
        }
        // A null result marks the end of the chain.
        return next == null ? null : next.execute();
    }

    public void setNext(PreExecutionProcess next) {
        this.next = next;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }
}
