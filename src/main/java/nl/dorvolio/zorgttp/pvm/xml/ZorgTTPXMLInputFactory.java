/*
 * Turns an input file into an XML event reader, passing a progress tracker along.
 */
package nl.dorvolio.zorgttp.pvm.xml;

import java.io.File;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;

/**
 * Interface for all createXMLEventReader methods.
 *
 */
public interface ZorgTTPXMLInputFactory {
    XMLEventReader createXMLEventReader(File inputXmlFile, ProgressTracker tracker) throws Exception;
}
