/*
 * Creates record contexts through a replaceable factory, which by default produces
 * DefaultPseudonimizationRecordContext, and stamps each context with the configured type.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class TypedRecordContextFactory implements PseudonimizationRecordContextFactory {

	private String type=null;

	protected PseudonimizationRecordContextFactory recordContextFactory=new PseudonimizationRecordContextFactory(){
		@Override
		public PseudonimizationRecordContext createRecordContext() {
			return new DefaultPseudonimizationRecordContext();
		}
	};

	protected PseudonimizationRecordContext changeType(PseudonimizationRecordContext ctx,String type) {
		ctx.setType(type);
		return ctx;
	}

	@Override
	public PseudonimizationRecordContext createRecordContext() {
		// changeType is called with null when no type was set; subclasses can override it to
		// change how the type is applied.
		PseudonimizationRecordContext ctx=recordContextFactory.createRecordContext();
		return changeType(ctx, type);
	}

	public void setRecordContextFactory(PseudonimizationRecordContextFactory recordContextFactory) {
		this.recordContextFactory = recordContextFactory;
	}

	public void setType(String type) {
		this.type = type;
	}

}
