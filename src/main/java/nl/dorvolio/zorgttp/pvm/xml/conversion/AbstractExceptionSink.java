package nl.dorvolio.zorgttp.pvm.xml.conversion;

/**
 * Holds the most recent reported exception; a later report replaces an earlier one.
 */
abstract class AbstractExceptionSink {
    // use volatile to force all threads to get latest value immediately.
    // no problems off synch
    private volatile Exception e;

    public void reportException(Exception e) {
        this.e = e;
    }

    /**
     * Waits until an exception has been reported or the timeout in milliseconds has passed.
     */
    public void waitForException(long timeout) {
        long t0 = System.currentTimeMillis();
        try {
            while (getException() == null && System.currentTimeMillis() - t0 < timeout) {
                Thread.sleep(80);
            }
        } catch (InterruptedException e) {
            reportException(e);
            Thread.currentThread().interrupt();
        }
    }

    public Exception getException() {
        return e;
    }
}
