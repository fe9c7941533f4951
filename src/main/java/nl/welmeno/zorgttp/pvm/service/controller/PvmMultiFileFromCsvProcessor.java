/*
 * Reads the list of files to process from a CSV file by handing the input and the parsing settings
 * to a FileListFactory. The defaults are UTF-8, a semicolon separator, double-quote quoting and a
 * first line of column labels. Each setting is read at call time, so a setter change applies to
 * the next readFileList, and setFactory swaps the parser.
 */
package nl.welmeno.zorgttp.pvm.service.controller;

import java.io.File;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.welmeno.zorgttp.pvm.xml.route.iqvia.ChimiOkFileListFactory;

public class PvmMultiFileFromCsvProcessor extends PvmMultiFileProcessor {

    private String charsetName = "UTF-8";
    private String separator = ";";
    private boolean firstLineForColumnLabels = true;
    private String quote = "\"";
    /**
     * Defaults to ChimiOkFileListFactory; any FileListFactory may be set instead.
     */
    private FileListFactory factory = new ChimiOkFileListFactory();

    @Override
    protected List<File> readFileList(File input) throws TechErrorException {
        return factory.readFileList(input,  charsetName,  separator,  quote,firstLineForColumnLabels);
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public boolean isFirstLineForColumnLabels() {
        return firstLineForColumnLabels;
    }

    public void setFirstLineForColumnLabels(boolean firstLineForColumnLabels) {
        this.firstLineForColumnLabels = firstLineForColumnLabels;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public FileListFactory getFactory() {
        return factory;
    }

    public void setFactory(FileListFactory factory) {
        this.factory = factory;
    }

    /**
     * Parsing strategy for the list file; it receives every CSV setting of the processor on each
     * call.
     */
    public interface FileListFactory {
        List<File> readFileList(File input, String charsetName, String separator, String quote,
                                boolean isFirstLineForColumnLabels) throws TechErrorException;
    }

}
