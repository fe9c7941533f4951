package nl.dorvolio.zorgttp.pvm.xml;

import nl.zorgttp.pseudonym.hash.PseudonimizationRecordContext;

/**
 * Interface defining the creation of {@link PseudonimizationRecordContext} instances.
 *
 */
public interface PseudonimizationRecordContextFactory {
	/**
	 * Returns a new context for each record.
	 */
	PseudonimizationRecordContext createRecordContext();
}
