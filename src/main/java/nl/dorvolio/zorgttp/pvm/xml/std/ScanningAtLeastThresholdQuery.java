/*
 * Answers one opt-out question by scanning a whole XML input for records whose label value equals
 * a given key and summing their quantities. optOut runs a DefaultGeneralXMLProcessor with this
 * object as its only validator and all output sent to null writers, so validate sees each record.
 * Once the sum reaches the threshold, validate throws to end the scan early. The result, true
 * while the sum stays below the threshold, goes through a CacheUpdater.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.reporting.DefaultProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.route.OptOutValidator;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.io.output.NullWriter;

class ScanningAtLeastThresholdQuery extends OptOutValidator.OptOutRegister.OptOutQuery implements PseudonimizationRecordContextValidator {

	private final XMLEventReader reader;

	protected String label;

	protected String quantity;

	protected String key;

	protected String quantityLabel;

	protected long threshold;

	protected long count;

	/**
	 * The default stores nothing: store returns its input unchanged and the cache key is the key
	 * itself.
	 */
	protected ThresholdOptOutRegister.CacheUpdater cacheUpdater = new ThresholdOptOutRegister.CacheUpdater() {

		@Override
		public boolean store(String cacheKey, boolean optOut) {
			return optOut;
		}

		@Override
		public String toCacheKey(String label, String quantity, String key) {
			return key;
		}
		
		@Override
		public void optimize(long optOutCount, long optInCount) {
			//do nothing
		}
	};

	public ScanningAtLeastThresholdQuery(XMLEventReader reader, String label, String quantity, String key,
			long threshold) {
		this.reader = reader;
		this.label = label;
		this.quantity = quantity;
		this.key = key;
		this.threshold = threshold;
	}

	public ScanningAtLeastThresholdQuery(XMLEventReader reader, String label, String quantity, String key,
			long threshold, ThresholdOptOutRegister.CacheUpdater updater) {
		this(reader, label, quantity, key, threshold);
		this.cacheUpdater = updater;
	}

	@Override
	public boolean optOut() {
		if (reader != null) {
			// Uses the label/@attribute form that RecordState uses for attribute values; label L
			// and quantity q give L/@q.
			quantityLabel = label + "/@" + quantity;
			DefaultGeneralXMLProcessor processor = new DefaultGeneralXMLProcessor();
			processor.setValidators(Collections.singletonList(this));
			processor.setPseudonymGenerators(new ArrayList<>());
			try {
				try (NullWriter xmlSink = new NullWriter(); PrintWriter pseudoSink = new PrintWriter(new NullWriter())) {
					processor.process(reader, XMLFactoryCache.getXMLOutputFactory().createXMLEventWriter(xmlSink),
							pseudoSink, new DefaultProcessingResult(), null);
				} catch (ConditionMetException e) {
					// threshold reached, scanning stopped early
				}
				// Runs both after a full scan and after an early stop, because
				// ConditionMetException is caught inside.
				reader.close();
			} catch (XMLStreamException | IOException e) {
				throw new RuntimeException(e);
			}
		}
		// With a null reader nothing is scanned and count keeps its current value, which starts at
		// zero.
		return cacheUpdater.store(cacheUpdater.toCacheKey(label, quantity, key), conditionValue());
	}

	protected boolean conditionValue() {
		return count < threshold;
	}

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		if (pc.isValueProvided(label) && key.equals(pc.getValue(label))) {
			// A matching record counts as 1 unless it supplies a quantity, and a quantity that
			// fails to parse also leaves 1. Example, threshold 3: quantities 2 and then 1 give a
			// count of 3, so conditionValue turns false, the scan stops and optOut returns false.
			long value = 1;
			if (pc.isValueProvided(quantityLabel)) {
				try {
					value = Long.parseLong(pc.getValue(quantityLabel));
				}
				catch (Exception e) {}
			}
			count += value;
		}
		if (!conditionValue()) {
			throw new ConditionMetException();
		}
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		// do nothing
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		count = 0;
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	private static class ConditionMetException extends RuntimeException {

		public ConditionMetException() {
			super("Stop parsing, condition is met");
		}

	}

}
