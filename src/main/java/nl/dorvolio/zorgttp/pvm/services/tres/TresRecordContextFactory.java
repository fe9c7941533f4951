package nl.dorvolio.zorgttp.pvm.services.tres;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.zorgttp.core.util.http.HttpProxyClient;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/** 
 * Factory for creating record contexts. 
 * The default configuration will decrypt all strings with a tres prefix
 */
public class TresRecordContextFactory implements PseudonimizationRecordContextFactory
{
	/** 
	 * By default this factory will only encrypt and decrypt strings that start with 
	 * prefix '3::' or '4::' followed by 1-2048 characters.
	 */
	final static String DEFAULT_TRES_STRING_PATTERN="[34]::.{1,2048}";

	private TresCredentialsBean  credentials;
	private String tresLabelMatchExpression;
	private HttpProxyClient httpProxyClientFactory;
	/** For default see {@link #DEFAULT_TRES_STRING_PATTERN}*/
	private String mustMatchRegex=DEFAULT_TRES_STRING_PATTERN;
	private boolean transparentDecryption=false;

	@Override
	public PseudonimizationRecordContext createRecordContext()
	{
		TresAwarePseudonimizationRecordContext ctx = createTresAwareContext();
		ctx.setTresCredentials(credentials);
		ctx.setHttpProxyClientFactory(httpProxyClientFactory);
		// Only overrides the context's own label expression when one is configured; null keeps the
		// context default.
		if(tresLabelMatchExpression!=null)
		{
			ctx.setTresLabelMatchExpression(tresLabelMatchExpression);
		}
		ctx.setTransparent(transparentDecryption);
		ctx.setMustMatchRegex(mustMatchRegex);
		return ctx;
	}

	/**
	 * Subclasses override this to supply a specialised context; createRecordContext still applies
	 * all configured settings to it.
	 */
	protected TresAwarePseudonimizationRecordContext createTresAwareContext()
	{
		return new TresAwarePseudonimizationRecordContext();
	}

	public void setTresLabelMatchExpression(String tresLabelMatchExpression)
	{
		this.tresLabelMatchExpression = tresLabelMatchExpression;
	}

	public void setCredentials(TresCredentialsBean credentials)
	{
		this.credentials = credentials;
	}
	
	public void setHttpProxyClientFactory(HttpProxyClient httpProxyClientFactory)
	{
		this.httpProxyClientFactory = httpProxyClientFactory;
	}

	public void setMustMatchRegex(String mustMatchRegex)
	{
		this.mustMatchRegex = mustMatchRegex;
	}

	/**
	 * Set this to undo encryption before printing a message. Contexts are still considered local and ephemeral.
	 */
	public void setTransparentDecryption(boolean transparentDecryption)
	{
		this.transparentDecryption = transparentDecryption;
	}
}
