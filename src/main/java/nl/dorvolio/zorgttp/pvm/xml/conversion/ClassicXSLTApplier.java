/*
 * Turns an input XML file into an event reader over the result of an XSLT, passing through a chain
 * of temporary files. createXMLEventReader records the input's declared encoding, optionally
 * rewrites the text line by line with regular expressions, optionally runs a pre-transform factory
 * and serializes its events, then applies the stylesheet into a temporary file that is gzipped by
 * default, and finally hands that file to the post-transform factory. The inputCharSet field is
 * set on each call and read by replaceValues(File, File), so that method relies on
 * createXMLEventReader having run first. Temporary files go to the working directory when a
 * service is set and are deleted when the JVM exits.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.dorvolio.zorgttp.pvm.xml.route.RepositoryFileConverter;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassicXSLTApplier implements ZorgTTPXMLInputFactory {
	// Attributes
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassicXSLTApplier.class);
    private String xsltFile;
    /**
     * Maps the configured xsltFile path to a File; by default the path is used as is.
     */
    private RepositoryFileConverter converter = File::new;
    private String outputCharSet = "UTF-8";
    private String inputCharSet = null;

    private ZorgTTPXMLInputFactory preTransformFactory=null;
    /**
     * The default post factory opens its input through GZIP, so it reads the files that transform
     * writes while gzipTemporaryFile is true.
     */
    protected ZorgTTPXMLInputFactory postTransformFactory = new FileZorgTTPXMLInputFactory() {

        @Override
        protected InputStream openInputStream(File input) throws IOException {
            return new BufferedInputStream(new GZIPInputStream(new FileInputStream(input)));
        }

        @Override
        protected long inputLength(File input) {
            // Reports 75 times the file's length as the input length, e.g. a 2000-byte gzip file
            // counts as 150000 for progress.
            return super.inputLength(input) * 75L;
        }
    };
    private boolean gzipTemporaryFile = true;
    private WorkingDirService workingDirService;
    private Translator translator;
    /**
     * Regex-to-replacement pairs applied line by line before any transformation; null or empty
     * skips that step.
     */
    private Map<String,String> replaceValues = null;

    /**
     * Applies the configured xslt to the input file and creates an
     * {@link XMLEventReader} on the transformation result.
     *
     * @param input  to be read.
     * @param tracker the tracker to report progress to while using the reader
     * @return Reader with the data
     */
    @Override
    public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {

        // The encoding comes from the parser's view of the XML declaration; when none is found the
        // platform default is used, and replaceValues(File, File) reads and writes with it.
        this.inputCharSet = getXMLFileEncoding(input);
        if(this.inputCharSet == null){
            this.inputCharSet = Charset.defaultCharset().displayName();
        }


        File tmpInput = replaceValues(input);
        File pre;
        if (preTransformFactory == null) {
            pre=tmpInput;
        } else {
            // The pre-transform result is written through an event writer, in outputCharSet, so
            // '&' and '<' in its values and attributes stay escaped.
            pre = createTemporaryFile("pvm-0-", ".xml", tmpInput.getParentFile());
            try(BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(pre)),outputCharSet))) {
                XMLEventReader r = preTransformFactory.createXMLEventReader(tmpInput,tracker);
                if (r != null) {
                    // A tracker requires translator to be set, here and below, since its text is
                    // fetched whenever a tracker is given.
                    if (tracker != null) {
                        tracker.setDeterministic(false);
                        tracker.setMessage(translator.getText("xsltApplier.storingXML"));
                    }
                    XMLEventWriter w = XMLFactoryCache.getXMLOutputFactory().createXMLEventWriter(outWriter);
                    w.add(r);
                    w.flush();
                    r.close();
                }
            }
        }

        if (tracker != null) {
            tracker.setDeterministic(false); // the XSLT transformer reports no progress
            tracker.setMessage(MessageFormat.format(translator.getText("xsltApplier.transforming"),xsltFile));
        }

        // Passing null as output makes transform create its own temporary file beside pre or in
        // the working directory.
        File inter = transform(pre, null, converter.getFileForPath(xsltFile), outputCharSet);
        if (tracker != null) {
            // The transform is complete here, so progress shows as 1 of 1 before the post factory
            // takes over the tracker.
            tracker.setDeterministic(true);
            tracker.setMaxProgress(1);
            tracker.setProgress(1);
        }
        return postTransformFactory.createXMLEventReader(inter,tracker);
    }

    File replaceValues(File in) {
        File out = in;
        try {
            // If the temporary file can't be created, the IOException is logged and the original
            // file is used unchanged.
            if (replaceValues != null && !replaceValues.isEmpty()) {
                out = createTemporaryFile("pvm-0-", ".xml", in.getParentFile());
                // On failure the partly written temporary file is abandoned and the original input
                // is used; it is still removed when the JVM exits.
                if (!replaceValues(in, out)) {
                    out = in;
                }
            }
        } catch (IOException e) {
            LOGGER.error("IOException: " + e.getMessage(), e);
        }
        return out;
    }

    /**
     * Gets the xml declared character encoding from the input file. Uses an InputStream and XMLStreamReader that only reads the xml declaration.
     *
     * @param xmlFile file to extract character encoding from
     * @return character encoding
     */
    private String getXMLFileEncoding(File xmlFile){
        try (FileInputStream fis = new FileInputStream(xmlFile)){
            XMLInputFactory factory = XMLFactoryCache.getXMLInputFactory();
            XMLStreamReader streamReader = factory.createXMLStreamReader(fis);
            return streamReader.getEncoding();
        } catch (XMLStreamException | IOException e) {
            LOGGER.debug("Could not determine xml file encoding.", e);
            return null;
        }
    }

    /**
     * Creates a new file with values replaced from those set in {@link #replaceValues}
     * @param in in file to do the replacements on
     * @param out out file to write the new xml to
     * @return true when replacements were successful
     */
    boolean replaceValues(File in, File out) {
        boolean success = true;
        // Every line, including the last, is written with the platform line separator, so line
        // endings are normalized and a final newline is always present.
        String newLine = System.lineSeparator();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(in), inputCharSet));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), inputCharSet))) {

            // Lines are processed one at a time, so a pattern can never match across a line break.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = replaceValues(line);

                writer.write(line + newLine);
                writer.flush();
            }
            writer.flush();
        } catch (Exception e) {
            LOGGER.error("Failed to replace values", e);
            success = false;
        }
        return success;
    }

    /**
     * @param in string to do the replacements on
     * @return  string with values replaced
     */
    String replaceValues(String in) {
        String out = in;
        for (Map.Entry<String, String> entry : replaceValues.entrySet()) {
            // Keys are regular expressions and values replacement strings, so '.' matches any
            // character and '$1' inserts a group; each pair works on the output of the previous
            // one, in the map's iteration order, e.g. 'a+' to 'b' then 'b' to 'c' turns 'aab' into
            // 'bb' and then 'cc'.
            out = out.replaceAll(entry.getKey(), entry.getValue());
        }
        return out;
    }

    File transform(File inputFile, File outputFile, File xslt, String outputCharSet) throws TransformerException, IOException {
        LOGGER.info("Applying '{}'",xslt);
        File xsltResultFile = outputFile;
        if (xsltResultFile == null) {
            // With gzip on, the file gets a .xml.gz suffix and the transformer output is
            // compressed as it is written.
            xsltResultFile = createTemporaryFile("pvm-1-",gzipTemporaryFile?".xml.gz":".xml",inputFile.getParentFile());
        }

        StreamSource source = new StreamSource(xslt);

        Transformer transformer = XMLFactoryCache.getTransformerFactory().newTransformer(source);
        // Closing the writer in try-with-resources also finishes the GZIP stream and writes its
        // trailer; the file can't be read back completely before that.
        try(Writer outWriter = new OutputStreamWriter(gzipTemporaryFile?new GZIPOutputStream(new FileOutputStream(xsltResultFile)):new BufferedOutputStream(new FileOutputStream(xsltResultFile)),outputCharSet)) {
            Result outputTarget = new StreamResult(outWriter);
            Source streamSource = getSource(inputFile);
            transformer.transform(streamSource, outputTarget);
            outWriter.flush();
        }
        return xsltResultFile;
    }

    /**
     * Get the source to be transformed
     * @param inputFile The file to be transformed
     * @return The source for the transformation
     */
    public Source getSource(File inputFile) throws IOException {
    	// Subclasses can override this to supply another Source for the same file.
    	return new StreamSource(inputFile);
    }

    protected File createTemporaryFile(String prefix, String suffix, File dirSuggestion) throws IOException {
        File parent = dirSuggestion;
        try {
            // A set working directory service overrides the suggested directory; if it throws
            // TechErrorException, the error is logged and the suggested directory is used.
            if (workingDirService != null) {
                parent = workingDirService.getWorkingDir();
            }
        } catch (TechErrorException e) {
            LOGGER.error(String.valueOf(e));
        }
        File tmpFile = File.createTempFile(prefix,suffix, parent);
        tmpFile.deleteOnExit(); // remove temporary files when the JVM exits

        return tmpFile;
    }

    public void setXSLTFile(String file) {
        this.xsltFile = file;
    }

    public void setGzipTemporaryFile(boolean gzipTemporaryFile) {
        this.gzipTemporaryFile = gzipTemporaryFile;
    }

    public boolean isGzipTemporaryFile() {
        return gzipTemporaryFile;
    }

    public void setPreTransformFactory(ZorgTTPXMLInputFactory preTransformFactory) {
        this.preTransformFactory = preTransformFactory;
    }

    public void setPostTransformFactory(ZorgTTPXMLInputFactory postTransformFactory) {
        this.postTransformFactory = postTransformFactory;
    }

    public void setOutputCharSet(String outputCharSet) {
        this.outputCharSet = outputCharSet;
    }

    public String getOutputCharSet() {
        return outputCharSet;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setTranslator(Translator translator) {
        this.translator = translator;
    }

    public void setReplaceValues(Map<String, String> replaceValues) {
        this.replaceValues = replaceValues;
    }

    public Map<String, String> getReplaceValues() {
        return replaceValues;
    }

    public void setConverter(RepositoryFileConverter converter) {
        this.converter = converter;
    }
}
