package nl.dorvolio.zorgttp.pvm.xml.validation.uniq;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Responsible for keeping a single bucket of uniq values that represents a range of values.
 * Capable of:
 * <ul>
 *  <li> Responding to value range queries, which with 0 means that the value falls in its interval, -1 for being below and 1 for after the interval
 *  <li> Adding a single value to it and Reporting boolean on whether the value already exists in the bucket
 *  <li> Split the content in two and return two new Buckets, this operation can return null if a split is not possible
 *  <li> Destroy itself, deleting any resources specific to the bucket
 * </ul>
 */
public interface Bucket {
    /**
     * @param value the value to check for its range
     * @return 0 if the value falls in the interval of this bucket, -1 for being below and 1 for after the interval
     */
    int inRangeForValue(String value);

    /**
     * @param value the value to check and add if unique
     * @param sourceRef source reference/location info for this value
     * @return true if the value was unique and has been recorded, false if it already existed in this bucket
     */
    boolean addIfUnique(String value, String sourceRef);

    /**
     * @param value the value to check for its first occurrence
     * @return the sourceRef value that was supplied for the value when addIfUnique was originally called
     */
    String sourceRefForFirstOccurrence(String value);

    /**
     * @return a pair of new Bucket objects, null in case a split is not possible
     */
    Pair<Bucket,Bucket> split();

    /**
     * Release resources that are not needed until this bucket is accessed again. This method is a hint by the client.
     * The implementation is free to ignore this hint and keep resources.
     */
    void minimize();

    /**
     * Releases resources, e.g. by deleting files, that have been created for this bucket.
     */
    void destroy();
}
