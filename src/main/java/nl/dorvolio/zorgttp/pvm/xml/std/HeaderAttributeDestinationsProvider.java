/*
 * Gathers destination values from header properties and supplies them as the route element to the
 * find-and-replace multi-destination logic of its superclass. Values arrive one at a time through
 * handleHeaderProperty and are joined with the split string. They are cleared when a new header
 * starts.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.service.pvg.impl.AbstractFindReplaceMultiDestinationsProvider;

import org.apache.commons.lang3.StringUtils;

public class HeaderAttributeDestinationsProvider extends AbstractFindReplaceMultiDestinationsProvider implements HeaderPropertyHandler {

	private String propertyPath = "Header.destination";
	private String propertyValue = null;

	public HeaderAttributeDestinationsProvider() {
		this.setMatch("");
	}
	
	@Override
	public void newHeader(ProcessingResult result) {
		propertyValue = null; // reset for each new header
	}

	protected String extractRouteElement() {
		return propertyValue;
	}

	@Override
	public void handleHeaderProperty(String name, String text, ProcessingResult result) {
		if (propertyPath.equals(name)) {
			// When there is no value yet, or the split is blank, the new text replaces the old
			// one. With split "," the texts "a" then "b" give "a,b"; with a blank split they give
			// "b".
			if (StringUtils.isBlank(propertyValue) || StringUtils.isBlank(getSplit())) {
				propertyValue = text;
			} else {
				propertyValue = propertyValue + getSplit() + text;
			}
		}
	}

	public String getPropertyPath() {
		return propertyPath;
	}

	public void setPropertyPath(String propertyPath) {
		this.propertyPath = propertyPath;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

}
