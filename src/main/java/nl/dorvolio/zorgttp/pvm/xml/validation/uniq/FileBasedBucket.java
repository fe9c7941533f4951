/*
 * Keeps one range of unique string values with their source references in a HashMap that can be
 * written out to a temporary gzip file and read back on demand. addIfUnique and split work on the
 * in-memory map and reload it from the file when it has been dropped. minimize writes the map only
 * if it changed since the last write, then drops it. min and max stay in memory, so range checks
 * never touch the file. split hands the values to two new buckets made by create, which subclasses
 * override to change where and how the file is stored.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation.uniq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.tuple.Pair;

class FileBasedBucket implements Bucket {

    /**
     * Shared by every bucket and changed through UniqValidator.setThreshold; a bucket splits only
     * once it holds at least this many values.
     */
    public static int THRESHOLD = 1000000;
    private String max;
    private String min;
    private Map<String,String> contents = new HashMap<>();
    private File dataFile;
    /**
     * Starts true so the first minimize always writes; addIfUnique sets it on each new value and a
     * successful write clears it.
     */
    private boolean isFileStale = true;
    private Exception lastExceptionDuringMinimize;

    @Override
    public int inRangeForValue(String value) {
        // An empty bucket accepts any value. Otherwise -1 means the value is above max and 1 means
        // below min; with min "b" and max "m", "a" gives 1, "g" gives 0 and "z" gives -1.
        if (max == null) return 0;
        return max.compareTo(value) > -1 ? (min.compareTo(value) < 1 ? 0 : 1) : -1;
    }

    @Override
    public boolean addIfUnique(String value, String sourceRef) {
        if (contents == null) load();
        if(contents.containsKey(value)) {
            return false;
        }
        isFileStale = true;
        contents.put(value, sourceRef);
        if (max == null || max.compareTo(value) < 0) max = value;
        if (min == null || min.compareTo(value) > 0) min = value;
        return true;
    }

    @Override
    public String sourceRefForFirstOccurrence(String value) {
        // Does not reload, so after minimize this returns null even for a stored value.
        return contents == null ? null : contents.get(value);
    }

    private void load() {
        Map<String,String> m = new HashMap<>();
        if(dataFile != null) {
            try(BufferedReader reader = createReader(dataFile)) {
                String k;
                // The file holds alternating lines, value then sourceRef, in the order minimize
                // wrote them.
                while((k = reader.readLine()) != null) {
                    String v = reader.readLine();
                    m.put(k,v);
                }
            } catch (IOException e) {
                throw new RuntimeException("["+this+"]Loading bucket failed: "+e.getMessage(), e);
            }
        }
        contents = m;
    }

    @Override
    public void destroy() {
        max = null;
        min = null;
        if(contents != null) contents.clear();
        if(dataFile != null) dataFile.delete();
    }

    protected FileBasedBucket create() {
        return new FileBasedBucket();
    }

    @Override
    public Pair<Bucket,Bucket> split() {
        if (contents == null) load();
        // Below the threshold there is no split. Values below the median go to lower and the
        // median and above go to upper; with keys a, b, c, d the median is index 2, "c", so lower
        // gets a and b and upper gets c and d.
        if(contents.size() < THRESHOLD) return null;

        Bucket upper = create();
        Bucket lower = create();

        // compute split point
        List<String> keys = new ArrayList<>(contents.size());
        keys.addAll(contents.keySet());
        Collections.sort(keys);
        String median = keys.get(keys.size()/2);
        contents.forEach( (k,v) -> (k.compareTo(median) < 0 ? lower : upper).addIfUnique(k,v));
        // Only the map is emptied; min, max and the file remain until UniqValidator destroys this
        // bucket right after the split.
        contents.clear();
        return Pair.of(lower,upper);
    }

    @Override
    public void minimize() {
        if(dataFile == null) {
            // If no file can be created, the values simply stay in memory.
            try {
                dataFile = createFile();
                dataFile.deleteOnExit();
            } catch (IOException e) {
                dataFile = null;
                return;
            }
        }
        if(isFileStale) {
            try(PrintWriter writer = createWriter(dataFile)) {
                for(Map.Entry<String,String> e : contents.entrySet()) {
                    writer.println(e.getKey());
                    writer.println(e.getValue());
                }
                // PrintWriter swallows write errors, so checkError after close is the only way to
                // detect a failed write; on failure the partial file is removed and contents stays
                // loaded.
                writer.close();
                if (writer.checkError()) throw new IOException("["+this+"]Writing bucket file failed");
            } catch (IOException e) {
                lastExceptionDuringMinimize = e;
                dataFile.delete();
                dataFile = null;
                return;
            }
        }
        lastExceptionDuringMinimize = null;
        // Contents is dropped only once the file is known to hold it, either from this write or
        // from an earlier one while nothing changed.
        contents = null;
        isFileStale = false;
    }

    protected File createFile() throws IOException {
        return File.createTempFile("zorgttp-pvm-bucket-", ".tgz");
    }

    protected PrintWriter createWriter(File f) throws IOException {
        return new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f))));
    }

    protected BufferedReader createReader(File f) throws IOException {
        return new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))));
    }

    public String toString() {
        // Shows the value count and any last minimize error while loaded, or the file path and
        // size in kilobytes while minimized.
        return super.toString() + ":"
                + (contents != null
                    ? contents.size() + (lastExceptionDuringMinimize == null ? "" : ("!"+lastExceptionDuringMinimize.getMessage()))
                    : (
                        dataFile.getPath()+"#"+(dataFile.length()/1000)+"kb"
                ) )
                + "/" + min + ":" + max;
    }
}
