/*
 * Bundles several SAX parse errors into one exception that takes the first error's message, ids
 * and position, appends the total count, and keeps the full list for callers.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXParseException;

public class MultipleSAXParseErrorsException extends SAXParseException {

    private List<SAXParseException> saxParseExceptionList = new ArrayList<SAXParseException>();

    private MultipleSAXParseErrorsException(final SAXParseException spe, final int count) {
        super(spe.getMessage() + " There are " + count + " errors.", spe.getPublicId(), spe.getSystemId(), spe.getLineNumber(), spe.getColumnNumber());
    }

    /**
     * An empty list throws IndexOutOfBoundsException at get(0); a one-element list throws that
     * element itself rather than a wrapper.
     */
    public MultipleSAXParseErrorsException(final List<SAXParseException> list) throws SAXParseException {
        this(list.get(0), list.size());
        saxParseExceptionList.addAll(list);
        if ( list.size() == 1) {
            throw list.get(0);
        }
    }

    public List<SAXParseException> getListOfSaxParseExceptions() {
        return Collections.unmodifiableList(saxParseExceptionList);
    }
}
