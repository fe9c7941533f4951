package nl.dorvolio.zorgttp.pvm.xml.conversion;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

/**
 * CSVtoXMLEventReader <i>converts</i> csv files to xml events.
 *
 * The output is a {@code csv} element carrying the file attributes, containing
 * one {@code row} element per line (optionally with a {@code rowNumber} attribute),
 * each holding one {@code value} element per column (optionally with a
 * {@code column} attribute holding the column header).
 */

public class CSVtoXMLEventReader extends AbstractFiletoXMLEventReader {

    // Attributes
    private CSVReader csvInput;
    private boolean firstLineForHeaderLabels = false;
    private boolean useDefaultHeaderLabels = true;
    private boolean includeRowNumbers = false;
    private final Map<Integer, String> headerLabels = new HashMap<>();
    private final List<Attribute> filenameAttributes;
    /**
     * Row numbers are 1-based; the header line takes number 1, so data rows start at 2 when a
     * header line is read.
     */
    private int rowCount = 1;

    protected XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();


    /**
     * CSVtoXMLEventReader constructor
     * @param file Input file
     * @param separator The field separator (delimiter) to be used
     * @param quote The quote symbol
     * @param encodingInXmlDeclaration The encoding written in the xml declaration
     * @throws FileNotFoundException Thrown when file does not exist
     * @throws XMLStreamException Thrown when the header line could not be read
     */
    public CSVtoXMLEventReader(File file, String separator, String quote, String encodingInXmlDeclaration) throws FileNotFoundException, XMLStreamException {

        // Only the first character of separator and quote is used; an empty string throws
        // StringIndexOutOfBoundsException here.
        csvInput = new CSVReaderBuilder(new FileReader(file))
        .withCSVParser(new CSVParserBuilder()
                .withSeparator(separator.charAt(0))
                .withQuoteChar(quote.charAt(0))
                .build())
                .build();

        filenameAttributes = fileAsAttributes(file);

        buffer = new ArrayList<>();

        // ISO 8859-15, UTF-8 ...
        buffer.add(eventFactory.createStartDocument(encodingInXmlDeclaration));
        // The csv element is opened now and closed only by fillBuffer once the file is exhausted.
        buffer.add(eventFactory.createStartElement(new QName("csv"), filenameAttributes.iterator(), null));
        buffer.add(eventFactory.createCharacters("\n"));

        if (firstLineForHeaderLabels) {
            readHeaderLine();
        }

    }


    /**
     * CSVtoXMLEventReader constructor
     * @param file Input file
     * @param separator The field separator (delimiter) to be used
     * @param quote The quote symbol
     * @param encodingInXmlDeclaration The encoding written in the xml declaration
     * @param headersFromFirstline Indicates if the first line is used as headers or if default labels are used
     * @param numberTheBlanks Use the column number as label for columns without a header
     * @param includeRowNumber Add the row number as attribute of each row
     * @throws FileNotFoundException Thrown when file does not exist
     * @throws XMLStreamException Thrown when the header line could not be read
     */
    public CSVtoXMLEventReader(File file, String separator, String quote, String encodingInXmlDeclaration, boolean headersFromFirstline, boolean numberTheBlanks, boolean includeRowNumber) throws FileNotFoundException, XMLStreamException {
        this(file, separator, quote, encodingInXmlDeclaration);
        this.firstLineForHeaderLabels = headersFromFirstline;
        this.useDefaultHeaderLabels = numberTheBlanks;
        this.includeRowNumbers = includeRowNumber;
        // The header line is read only after the flags are set, so it is consumed before
        // fillBuffer produces any row and never appears as a data row.
        if (firstLineForHeaderLabels) {
            readHeaderLine();
        }
    }

    private void readHeaderLine() throws XMLStreamException {
        try {
            // Use the first line as column header labels
            String[] h = csvInput.readNext();
            // Counted even when the file is empty, keeping row numbers aligned with physical
            // lines.
            rowCount++;

            if (h != null) {
                setHeaders(h);
            }
        } catch (IOException | CsvValidationException e) {
            // Wrapped because the constructors may only throw XMLStreamException or
            // FileNotFoundException.
            throw new XMLStreamException("Could not deal with header line", e);
        }
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Get property is not yet implemented for this class");
    }

    /**
     * Close the file after use
     */
    @Override
    public void close() throws XMLStreamException{
        try {
            // After end of input the reader is already closed and null, so close is a no-op then.
            if (csvInput!=null) {
                csvInput.close();
            }
        } catch (IOException e) {
            throw new XMLStreamException("io problem",e);
        }
    }

    /**
     * Gets the next line from the file (if available) and writes the
     * entire line as an xml row element into the buffer.
     * Each column becomes a 'value' xml element.
     * Headers are inserted as an xml attribute of the 'value' element.
     *
     * Closes the cvs file reader when the end of file has been reached
     *
     */
    @Override
    protected void fillBuffer() throws XMLStreamException {
        if (csvInput != null) {
            try {
                // Captured before reading so the row carries the number of the line just read.
                int rowNumber = rowCount;
                String[] l = csvInput.readNext();
                rowCount++;

                if (l != null) { // more rows
                    Iterator<Attribute> iterRowAttributes = null;
                    if (includeRowNumbers) {
                        iterRowAttributes = Collections.singletonList(eventFactory.createAttribute("rowNumber", String.valueOf(rowNumber))).iterator();
                    }

                    // A blank line parses as one empty field; it becomes an empty row element with
                    // no value children and no inner newline.
                    if(l.length==1 && "".equals(l[0])){ // Empty line: an empty row element.

                        buffer.add(eventFactory.createStartElement(new QName("row"),iterRowAttributes,null));
                        buffer.add(eventFactory.createEndElement(new QName("row"), null));
                        buffer.add(eventFactory.createCharacters("\n"));

                    }else {

                        buffer.add(eventFactory.createStartElement(new QName("row"),iterRowAttributes,null));
                        buffer.add(eventFactory.createCharacters("\n"));

                        int v = 0;
                        for (String value: l) {
                            // Null when there is no header for this index and numbering is off;
                            // the value element then gets no column attribute.
                            String label = getColumnHeader(v);
                            Iterator<Attribute> atts = null;
                            if (label != null) {
                                atts = Collections.singletonList(eventFactory.createAttribute(new QName("column"), label)).iterator();
                            }

                            buffer.add(eventFactory.createStartElement(new QName("value"), atts, null));
                            buffer.add(eventFactory.createCharacters(value));
                            buffer.add(eventFactory.createEndElement(new QName("value"), null));

                            v++;
                        }

                        buffer.add(eventFactory.createEndElement(new QName("row"), null));
                        buffer.add(eventFactory.createCharacters("\n"));

                    }

                } else { // No more data so Close the wrapper element an csvInput.
                    // End of input: the csv element is closed exactly once, because the reader is
                    // set to null below and later calls add nothing.
                    buffer.add(eventFactory.createEndElement(new QName("csv"), null));
                    buffer.add(eventFactory.createCharacters("\n"));

                    csvInput.close();
                    csvInput=null;
                }

            } catch (IOException | CsvValidationException e) {
                throw new XMLStreamException("Io problem ",e);
            }
        }
    }

    /**
     * Header label for a 0-based column index, falling back to the 1-based column number, e.g.
     * index 0 gives "1", or null when numbering is off.
     */
    private String getColumnHeader(int i) {
        String h = headerLabels.get(i);
        if (h == null && useDefaultHeaderLabels) {
            h = ""+(i+1);
        }
        return h;
    }
    /**
     * Labels are stored by position; columns beyond the header's length fall back to
     * getColumnHeader's default.
     */
    private void setHeaders(String[] h) {
        for (int i=0;i<h.length;i++) {
            headerLabels.put(i, h[i]);
        }
    }

    /**
     * Overwrites labels from index 0 up; labels at higher indexes set earlier remain.
     */
    public void setHeaderLabels(List<String> labels) {
        int i = 0;
        for (String label: labels) {
            headerLabels.put(i,label);
            i++;
        }
    }

    public void setIncludeRowNumbers(boolean includeRowNumbers) {
        this.includeRowNumbers = includeRowNumbers;
    }

}
