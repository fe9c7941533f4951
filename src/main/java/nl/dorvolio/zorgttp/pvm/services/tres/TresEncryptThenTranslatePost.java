package nl.dorvolio.zorgttp.pvm.services.tres;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zorgttp.core.util.http.HttpProxyClient;

/**
 * Subclass posting to first the encryption, then the translation resource.
 * The result is retrieved by overriding the <code>result</code> field in the translation phase.
 */
class TresEncryptThenTranslatePost extends TresEncryption {
	
	public TresEncryptThenTranslatePost(Map<String, String> input, boolean salted, boolean withSI, TresCredentialsBean encryptCredentials, TresCredentialsBean translateCredentials, HttpProxyClient factory) {
		// Always encrypts unsalted with SI. The requested salted and withSI flags apply only in
		// the translation step.
		super(input, false, true, encryptCredentials, factory); //unsalted encryption; the salt settings are applied in the following translation.
		// Translation runs only when encryption succeeded and reported no errors. Otherwise the
		// encryption result stays in place.
		if (this.success && this.tresErrors.length == 0) {
			Map<String, String> intermediates = this.result;
			this.result = new LinkedHashMap<String, String>();
			TresEncryption translation = new TresEncryption(intermediates, salted, withSI, translateCredentials, factory);
			
			//by overriding 'result', the outcome of the translation is used instead of the encryption;
			this.result = translation.result;
			this.success = translation.success;
			this.exception = translation.exception;
			this.tresErrors = translation.tresErrors;
		}
	}

}
