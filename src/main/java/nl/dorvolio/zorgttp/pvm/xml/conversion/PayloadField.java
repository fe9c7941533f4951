/*
 * Supplies an output tag and formats a value from a record context, with canProcess telling
 * whether the context can be formatted.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public interface PayloadField {

	public abstract String formattedValue(PseudonimizationRecordContext pc);

	public abstract String getTag();

	public abstract boolean canProcess(PseudonimizationRecordContext pc);
}
