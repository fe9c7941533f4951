package nl.dorvolio.zorgttp.pvm.xml;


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
