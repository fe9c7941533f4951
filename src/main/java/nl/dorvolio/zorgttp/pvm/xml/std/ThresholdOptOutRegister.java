/*
 * Answers opt-out queries for one label and quantity pair against the input file selected in the
 * wizard, and caches each key's outcome per file. useCacheOrQuery clears the cache when the file
 * changes and answers cached keys with fixed queries. For other keys it builds a query whose
 * CacheUpdater writes results back through store, toCacheKey and optimize. After optimize, only
 * the minority outcome stays cached and every other key gets the majority answer.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.route.OptOutValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class ThresholdOptOutRegister extends OptOutValidator.OptOutRegister {

	private WizardState wizardState;

	private ZorgTTPXMLInputFactory inputFactory;

	private String label;

	private String quantity;

	private long threshold;

	private Map<String, Boolean> cache = new HashMap<>();

	private File currentFile;

	private OptOutQuery ifNotCached;

	@Override
	public OptOutQuery createQuery(PseudonimizationRecordContext pc) {
		// Without a wizard state a placeholder file name is used, and it still goes through the
		// file-change check.
		return useCacheOrQuery(wizardState == null ? new File("dummy.xml") : wizardState.getSelectedFile(), pc);
	}

	public OptOutQuery useCacheOrQuery(File file, PseudonimizationRecordContext pc) {
		// A different file drops every cached outcome and the majority default; readFile is a hook
		// that here returns the file unchanged.
		if (!file.equals(currentFile)) {
			cache.clear();
			ifNotCached = null;
			currentFile = readFile(file);
		}
		// Records without a value for the label always get ALWAYS_FALSE and never touch the cache.
		if (pc.isValueProvided(label)) {
			String key = normalizeKey(pc.getValue(label));
			if (cache.containsKey(toCacheKey(label, quantity, key))) {
				if (cache.get(toCacheKey(label, quantity, key))) {
					return ALWAYS_TRUE;
				}
				return ALWAYS_FALSE;
			}
			else if (ifNotCached == null) {
				try {
					return createQuery(file, inputFactory, label, quantity, key, threshold, getUpdater());
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}				
			}
			return ifNotCached;
		}
		else {
			return ALWAYS_FALSE;
		}		
	}

	protected String normalizeKey(String key) {
		return key;
	}

	protected OptOutQuery createQuery(File file, ZorgTTPXMLInputFactory inputFactory, String label, String quantity, String key,
			long threshold, CacheUpdater updater) throws Exception {
		return new AtLeastThresholdQuery(inputFactory.createXMLEventReader(file, null), label, quantity, key, threshold, updater, this::normalizeKey);
	}

	protected File readFile(File file) {
		return file;
	}
	
	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
		this.inputFactory = inputFactory;
	}

	/**
	 *
	 * Caches whether the given key is opt out and returns that value.
	 */
	public boolean store(String key, boolean optOut) {
		cache.put(key, optOut);
		return optOut;
	}

	public String toCacheKey(String label, String quantity, String key) {
		// Example: quantity q, label L and key 123 give q@L4123.
		return quantity + "@" + label + "4" + key;
	}
	
	/**
	 * 
	 * Keeps only the cached keys with the less frequent outcome
	 * and answers the more frequent outcome for keys not cached.
	 */
	public void optimize(long optOutCount, long optInCount) {
		Map<String, Boolean> keepers = new HashMap<>();
		// Example: 90 opt-outs and 10 opt-ins keep only the 10 false entries and answer
		// ALWAYS_TRUE for every other key; on a tie the true entries are kept and the default is
		// ALWAYS_FALSE.
		if (optInCount < optOutCount) {
			cache.forEach((k, v) -> { if (!v.booleanValue()) keepers.put(k, v); });
			ifNotCached = ALWAYS_TRUE;
		}
		else {
			cache.forEach((k, v) -> { if (v.booleanValue()) keepers.put(k, v); });
			ifNotCached = ALWAYS_FALSE;
		}
		cache = keepers;
	}
	
	private CacheUpdater getUpdater() {
		return new CacheUpdater() {

			@Override
			public boolean store(String cacheKey, boolean optOut) {
				return ThresholdOptOutRegister.this.store(cacheKey, optOut);
			}

			@Override
			public String toCacheKey(String label, String quantity, String key) {
				return ThresholdOptOutRegister.this.toCacheKey(label, quantity, key);
			}
			
			@Override
			public void optimize(long optOutCount, long optInCount) {
				ThresholdOptOutRegister.this.optimize(optOutCount, optInCount);
			}

		};
	}

	/**
	 * Callback through which a query reports its result; ScanningAtLeastThresholdQuery has a
	 * default that caches nothing.
	 */
	interface CacheUpdater {

		boolean store(String cacheKey, boolean optOut);

		String toCacheKey(String label, String quantity, String key);
		
		void optimize(long optOutCount, long optInCount);
		
	}

}
