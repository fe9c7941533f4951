/*
 * Detects duplicate values across a whole run by queueing them, sorting each batch and adding
 * every value to the bucket whose range covers it. The bucket list stays ordered by ascending
 * range: makeBucketCurrent picks the bucket and minimizes the one it leaves, and isUnique replaces
 * a full bucket with its two halves in place. Duplicates are collected in errors and only the
 * first is returned from afterLastRecord. beforeFirstRecord and afterLastRecord both call reset,
 * so each run starts with one empty bucket.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation.uniq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Manages a series of buckets to store values and detect duplicates.
 * Each bucket holds the unique values of a range; when the current bucket hits the threshold
 * its values are split over two new buckets.
 * Values are handled in sorted batches and the bucket covering each value is made current,
 * switchCount counts how often the current bucket changes.
 */
public class UniqValidator extends SingleValueValidator {

    private WorkingDirService workingDirService;
    /**
     * Index into bucketList of the bucket used last; it is the one kept in memory while the
     * buckets left behind get minimized.
     */
    private int current = 0;
    private final List<Bucket> bucketList = new ArrayList<>();
    private final List<ValidationDescription> errors = new ArrayList<>();
    private long switchCount = 0;
    private long uniqueValues = 0;

    public UniqValidator() {
        bucketList.add(createBucket());
    }

    private void makeBucketCurrent(String value) {
        Bucket bucket = bucketList.get(current);
        if(bucket.inRangeForValue(value) == 0) return;
        // Scans from the first bucket and moves on while the value lies above a bucket's max; a
        // value in a gap between buckets lands in the next one, and a value above every range
        // lands in the last.
        int bestFit = 0;
        while(bucketList.get(bestFit).inRangeForValue(value) < 0 && bestFit+1 < bucketList.size()) bestFit++;
        if(bestFit != current) {
            bucketList.get(current).minimize();
            this.current = bestFit;
            switchCount++;
        }
    }

    /**
     * Pending values not yet checked, flushed in sorted order by validateEntries.
     */
    List<Entry> entries = new ArrayList<>(10000);

    protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
        if(value != null) {
            Entry e = new Entry();
            e.value = value;
            e.sourceRef = sourceRef;
            e.additionalSourceRef = additionalSourceRef;
            entries.add(e);
        }
        // Flush once the batch exceeds max(10000, THRESHOLD/10): 100000 for the default threshold,
        // 10000 for any threshold up to 100000. Duplicates are never reported here, only from
        // afterLastRecord.
        if(entries.size() > Math.max(10000, FileBasedBucket.THRESHOLD / 10)) {
            validateEntries();
        }
        return null;
    }

    private void validateEntries() {
        // A fresh list is swapped in first, so a later call such as the one in afterLastRecord
        // never reprocesses these entries.
        List<Entry> batch = entries;
        entries = new ArrayList<>(batch.size());
        batch.sort(Comparator.comparing(o -> o.value));
        Bucket bucket = bucketList.get(this.current);
        // When the smallest value is outside the current bucket, the batch is walked largest first
        // instead.
        if(!batch.isEmpty() && bucket.inRangeForValue(batch.get(0).value) != 0) {
            Collections.reverse(batch);
        }
        for(Entry e : batch) {
            ValidationDescription result = isUnique(e.value, e.sourceRef, e.additionalSourceRef);
            if (result != null) {
                errors.add(result);
            }
        }
    }

    private static class Entry {
        String value;
        String sourceRef;
        String additionalSourceRef;
    }

    private ValidationDescription isUnique(String value, String sourceRef, String additionalSourceRef) {
        makeBucketCurrent(value);
        Bucket bucket = bucketList.get(this.current);
        if(! bucket.addIfUnique(value, sourceRef)) {
            return createError(value, sourceRef, additionalSourceRef);
        } else {
            uniqueValues++;
            // the bucket only splits once it has reached the threshold
            Pair<Bucket, Bucket> pair = bucket.split();
            // The halves take the full bucket's index, lower before upper, and current moves to
            // upper; with [A, B, C] and B current, the list becomes [A, L, U, C] with current 2.
            // Only the lower half is minimized.
            if(pair != null) {
                bucketList.remove( bucket );
                bucket.destroy();
                bucketList.add(this.current, pair.getRight());      // insert new right bucket
                bucketList.add(this.current, pair.getLeft());       // then insert left bucket before it
                pair.getLeft().minimize();
                this.current++;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString()+"["+uniqueValues+","+bucketList.size()+","+switchCount+"]");
        Bucket bucket = bucketList.get(this.current);
        bucketList.forEach(b -> {
            if(b==bucket) buf.append("*");
            buf.append("[").append(b.toString()).append("]");
        });
        return buf.toString().replaceAll("nl.dorvolio.zorgttp.pvm.xml.validation.uniq.", "");
    }

    void reset() {
        // Every bucket is destroyed even if one fails; the last failure is rethrown only after the
        // state is cleared, leaving the validator usable.
        RuntimeException rte = null;
        for(Bucket b : bucketList) {
            try {
                b.destroy();
            } catch(RuntimeException e) {
                rte = e;
            }
        }
        uniqueValues = 0;
        switchCount = 0;
        current = 0;
        bucketList.clear();
        bucketList.add(createBucket());
        errors.clear();
        entries.clear();
        if(rte != null) throw rte;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        // Flushes the last partial batch before errors is read.
        validateEntries();
        ValidationDescription error = null;
        if (!errors.isEmpty()) {
            error =  errors.get(0);
        }
        reset();
        ValidationDescription superError = super.afterLastRecord();
        // A duplicate found by this validator takes precedence over any error from the superclass.
        return error == null ? superError : error;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        reset();
        return super.beforeFirstRecord();
    }

    public void setThreshold(int threshold) {
        // THRESHOLD is static, so this changes the threshold for every validator and bucket in the
        // process.
        if (threshold > 0)
            FileBasedBucket.THRESHOLD = threshold;
        else
            throw new IllegalArgumentException("Threshold needs to be positive");
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    Bucket createBucket() {
        // The constructor calls this before a service can be set, so the first bucket is a
        // FileBasedBucket; buckets made by reset after setWorkingDirService are
        // WorkingDirFileBuckets.
        if(this.workingDirService != null) {
            WorkingDirFileBucket b = new WorkingDirFileBucket();
            b.setWorkingDirService(this.workingDirService);
            return b;
        }
        return new FileBasedBucket();
    }
}
