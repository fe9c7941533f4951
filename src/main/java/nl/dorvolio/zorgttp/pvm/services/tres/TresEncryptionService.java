/*
 * Encrypts a map of values through TRES. Each call builds a new TresEncryption, or the
 * encrypt-then-translate variant that also receives the translate credentials, from the
 * credentials and HTTP client factory set on this service. resultOf then either returns that
 * request's map or throws. Setters are plain field writes, and every call reads the fields at that
 * moment, so configuration must be complete before the first call.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.util.Map;

import nl.zorgttp.core.util.http.HttpProxyClient;

public class TresEncryptionService
{
	private TresCredentialsBean credentials;
	private TresCredentialsBean translateCredentials;
	private boolean useSalt=true;
	private boolean withSearchImage=false;
	private HttpProxyClient httpClientFactory;
	
	public Map<String, String> encrypt(Map<String, String> input)
	{
		// Uses the configured defaults: salt on and search image off unless changed through the
		// setters.
		return encrypt(input, useSalt, withSearchImage);
	}

	public Map<String, String> encrypt(Map<String, String> input, boolean salted, boolean withSI)
	{
		TresEncryption tres = new TresEncryption(input, salted, withSI, credentials, httpClientFactory);
		return resultOf(tres);
	}
	
	public Map<String, String> encryptThenTranslate(Map<String, String> input, boolean salted, boolean withSI)
	{
		TresEncryption tres = new TresEncryptThenTranslatePost(input, salted, withSI, credentials, translateCredentials, httpClientFactory);
		return resultOf(tres);
	}

	/**
	 * A post that failed throws, so that its empty or partial result is not taken for the answer
	 * of TRES.
	 */
	private static Map<String, String> resultOf(TresEncryption tres)
	{
		if (!tres.isSuccess())
		{
			// The request's own exception becomes the cause, so the original network or parse
			// failure stays in the stack trace.
			throw new IllegalStateException("Calling TRES failed", tres.exception);
		}
		return tres.getResult();
	}
	
	public void setUseSalt(boolean useSalt)
	{
		this.useSalt = useSalt;
	}
	public void setWithSearchImage(boolean withSearchImage)
	{
		this.withSearchImage = withSearchImage;
	}
	public void setTranslateCredentials(TresCredentialsBean translateCredentials)
	{
		this.translateCredentials = translateCredentials;
	}
	public void setCredentials(TresCredentialsBean credentials)
	{
		this.credentials = credentials;
	}
	public void setHttpClientFactory(HttpProxyClient httpClientFactory)
	{
		this.httpClientFactory = httpClientFactory;
	}
}
