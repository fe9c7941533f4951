/*
 * Snapshot of decryption progress, built from a start time and the counts of remaining and total
 * values.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

public class ProgressInformation {

  long timestampStart;
  double runningTimeSeconds;
  long total;
  long done;

  public ProgressInformation(BaseTresText iTres, long t0, int remaining, int count) {
    total = count;
    // For example, count 10 and remaining 4 give done 6 and progress 0.6. The value is clamped at
    // zero.
    done = Math.max(count - remaining, 0);
    timestampStart = t0;
    runningTimeSeconds = (System.currentTimeMillis() - t0) / 1000.;
  }

  public double getSpeed() {
    // If no time has passed, this gives Infinity, or NaN when done is also zero.
    return done / runningTimeSeconds;
  }

  public float getProgress() {
    if (total > 0) {
      return 1.0f * done / total;
    }
    return 0.0f;
  }

  @Override
  public String toString() {
    return "ProgressInformation{" +
           "runningTimeSeconds=" + runningTimeSeconds +
           ", done=" + done +
           ", total=" + total +
           '}';
  }
  
}
