package nl.dorvolio.zorgttp.pvm.xml.validation.palga;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Uniqueness map validator that lets the map be bounded to a number of elements. If the boundaries are reached, the oldest inserted element is dropped.
 * 
 *
 */
public class UniqByMapMaxSizedValidator extends UniqByMapValidator {

	
	/**
	 * Maximum number of remembered entries
	 */
	private int maxEntries = 2500;
	
	private long droppedEntries = 0;
	
	private int codeTooMany;
	
	private String messageTooManyEntries;
	
	private boolean tooManyFatal = true;
	
	public UniqByMapMaxSizedValidator() {
		super();
		// Insertion order lets the eldest value be evicted once size exceeds maxEntries; a dropped
		// value can later be accepted again as a duplicate.
		values = new LinkedHashMap<String, Object>(){
			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, Object> eldest) {
				// maxEntries is read on each insert, so setMaxEntries applies from the next insert
				// without rebuilding the map.
				if(size() > maxEntries){
					droppedEntries++;
					return true;
				}
				return false;
			}
		};
	}
	
	public UniqByMapMaxSizedValidator(int maxEntries){
		this();
		this.setMaxEntries(maxEntries);
	}
	
	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}
	
	/* (non-Javadoc)
	 * @see nl.dorvolio.zorgttp.pvm.xml.validation.palga.UniqByMapValidator#validateValue(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	protected ValidationDescription validateValue(String value,
			String sourceRef, String additionalSourceRef) {
		ValidationDescription v = super.validateValue(value, sourceRef, additionalSourceRef);
		// first entry dropped: create a status report
		if(droppedEntries == 1){
			ValidationDescription tooMany = handleTooManyEntries(sourceRef);
			// A duplicate error on the same value takes precedence, and the too-many report is
			// then not returned at all.
			if(v == null && tooMany != null)
				v = tooMany;
		}
		return v;
	}
	
	protected ValidationDescription handleTooManyEntries(String sourceRef){
		// Without a configured message, overflow is silently tolerated.
		if(messageTooManyEntries != null){
			return factory.create(codeTooMany, fieldName, messageTooManyEntries, String.valueOf(maxEntries), sourceRef, tooManyFatal, null);
		}
		return null;
	}

	public void setCodeTooMany(int codeTooMany) {
		this.codeTooMany = codeTooMany;
	}

	public void setMessageTooManyEntries(String messageTooManyEntries) {
		this.messageTooManyEntries = messageTooManyEntries;
	}

	public void setTooManyFatal(boolean tooManyFatal) {
		this.tooManyFatal = tooManyFatal;
	}
	
	/* (non-Javadoc)
	 * @see nl.dorvolio.zorgttp.pvm.xml.validation.palga.UniqByMapValidator#reset()
	 */
	@Override
	public void reset() {
		super.reset();
		// Clearing the counter lets the next input report its first eviction again.
		droppedEntries = 0L;
	}
}
