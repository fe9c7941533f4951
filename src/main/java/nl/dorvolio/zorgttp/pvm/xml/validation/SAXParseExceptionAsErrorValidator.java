/*
 * Turns SAX parse exceptions into validation descriptions for the shared processor base, with the
 * source reference replaced by a formatted parse location. create lets the parent build the
 * description, then rebuilds it through the factory with that location. addError expands a
 * MultipleSAXParseErrorsException into one parent addError call per contained exception. The
 * location format comes from the translator when it has the key, and from the default otherwise.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.BasePVMFileProcessor;
import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.zorgttp.core.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

public class SAXParseExceptionAsErrorValidator extends BasePVMFileProcessor.DefaultExceptionAsErrorValidator {

	public SAXParseExceptionAsErrorValidator() {
		super();
		super.setExceptionClass(SAXParseException.class);
	}

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SAXParseExceptionAsErrorValidator.class);

	private ValidationDescriptionFactory factory;

	private ITranslator translator;

	private String locationKey = "pvm.xsd.error.locationFormat";
	private String defaultLocationFormat = "%2$d:%3$d";

	private String formattedLocation(final SAXParseException spe) {
		// Returns "-" when there is no SAX exception, no systemId, or an unknown line (-1);
		// non-SAX exceptions therefore always get "-".
		if (spe == null || spe.getSystemId() == null
				|| spe.getLineNumber() == -1) {
			return "-";
		}
		String fmt = defaultLocationFormat;
		if (translator != null && translator.isTranslationAvailable(locationKey)) {
			fmt = translator.getText(locationKey);
		}
		final String l = String.format(fmt, spe.getSystemId(), spe.getLineNumber(),
				spe.getColumnNumber());
		LOGGER.debug("Reporting location [" + l + "] for " + spe.toString());
		return l;
	}

	@Override
	public void setValidationDescriptionFactory(
			final ValidationDescriptionFactory factory) {
		// The factory is also kept here because create rebuilds the parent's description with it.
		super.setValidationDescriptionFactory(factory);
		this.factory = factory;
	}

	public void setTranslator(final ITranslator translator) {
		this.translator = translator;
	}

	public void setDefaultLocationFormat(String defaultLocationFormat) {
		this.defaultLocationFormat = defaultLocationFormat;
	}

	@Override
	public ValidationDescription create(final Exception e) {
		final ValidationDescription descr = super.create(e);
		return factory.create(descr.getCode(), descr.getField(),
				descr.getErrorMsg(), descr.getContent(), location(e),
				descr.isFatal(), descr.getAdditionalSourceRef());
	}

	private String location(final Exception e) {
		SAXParseException spe = null;
		if (e instanceof SAXParseException) {
			spe = (SAXParseException) e;
		}
		return formattedLocation(spe);
	}

	@Override
	public ValidationDescription addError(final ProcessingResult result,
			final Exception e) {
		// Each contained exception is added to the result separately; only the last description is
		// returned, or null if the list is empty.
		if (e instanceof MultipleSAXParseErrorsException) {
			ValidationDescription valdes = null;
			for (final SAXParseException sax : ((MultipleSAXParseErrorsException) e)
					.getListOfSaxParseExceptions()) {
				valdes = super.addError(result, sax);
			}
			return valdes;
		} else {
			return super.addError(result, e);
		}
	}
}
