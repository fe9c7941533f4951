package nl.dorvolio.zorgttp.pvm.services.tres;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.std.HeaderPropertyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Handler that sets the OnBehalfUser field of the Tres request based on a property in the RBA 
 */
public class TresOnBehalfControl implements HeaderPropertyHandler
{
	private static final Logger LOGGER=LoggerFactory.getLogger(TresOnBehalfControl.class);
	public static final String DEFAULT_PROPERTY_PATH="Header.tresOnBehalfUser";
	private TresCredentialsBean credentials;
	private String format="%s";
	private String find=" ";
	private String replace="";
	private String propertyPath=DEFAULT_PROPERTY_PATH;

	@Override
	public void newHeader(ProcessingResult result)
	{
		// Clears the on-behalf user at every new header so a value from an earlier message is not
		// carried over into the next request.
		if(credentials !=null)
		{
			credentials.setOnBehalf(null);
			LOGGER.info("Reset Onbehalf");
		}
	}

	@Override
	public void handleHeaderProperty(String propertyName, String text, ProcessingResult result)
	{
		if(propertyPath.equals(propertyName))
		{
			updateOnbehalf(text);
		}
	}

	/**
	 * Returns false and changes nothing when no credentials are set.
	 */
	public boolean updateOnbehalf(String text)
	{
		// Update Tres oboun
		if(credentials!=null)
		{
			// The property value is formatted first, then every regex match of find is replaced;
			// with the defaults " a b " becomes "ab". A format without %s ignores the value
			// entirely.
			String oboun = String.format(format, text).replaceAll(find, replace);
			credentials.setOnBehalf(oboun);
			LOGGER.info("Onbehalf updated to '{}'",oboun);
			return true;
		}
		return false;
	}

	public void setCredentials(TresCredentialsBean credentials) {
		this.credentials = credentials;
	}

	/**
	 * The format can optionally contain the text '%s' who will be replaced with the property value.
	 * */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Regex default value " ".
	 * By default spaces in the property value are removed.
	 * You can determine here what must be put in replace.
	 * */
	public void setFind(String find) {
		this.find = find;
	}
	/**
	 * Default value "".
	 * */
	public void setReplace(String replace) {
		this.replace = replace;
	}

	/**
	 * This is the crsp dotpath to the property that determines the oboun.
	 * Default value is Header.tresOnBehalfUser.
	 * */
	public void setPropertyPath(String propertyPath) {
		this.propertyPath = propertyPath;
	}


}
