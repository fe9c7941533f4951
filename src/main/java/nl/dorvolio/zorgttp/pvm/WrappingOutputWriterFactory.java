/*
 * Produces XML event writers by asking a configured delegate factory for one and passing it
 * through a replaceable wrapper, which by default returns the writer unchanged. Setters configure
 * the delegate, the wrapper and an optional debug message, and the delegate must be set before the
 * first createOutputWriter call.
 */
package nl.dorvolio.zorgttp.pvm;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrappingOutputWriterFactory implements PVMOutputWriterFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(WrappingOutputWriterFactory.class);


    public static interface Wrapper {
        XMLEventWriter newInstance(XMLEventWriter original);
    }

    private PVMOutputWriterFactory delegate;
    private Wrapper wrapper = w -> w;
    private String debugMessage = null;

    @Override
    public XMLEventWriter createOutputWriter(OutputStream fos, String charset) throws XMLStreamException, FactoryConfigurationError, IOException, TechErrorException {
        // The delegate creates the writer first, so any exception it throws propagates before
        // logging or wrapping takes place.
        XMLEventWriter inner = delegate.createOutputWriter(fos, charset);
        if (debugMessage != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(debugMessage);
            }
        }
        return wrapper.newInstance(inner);
    }

    public void setDelegate(PVMOutputWriterFactory delegate) {
        this.delegate = delegate;
    }

    public void setWrapper(Wrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setDebugLogMessage(String message) {
        this.debugMessage = message;
    }

}
