/*
 * Decrypts a map of labelled values with one TRES post sent from the constructor, and leaves the
 * outcome in the fields inherited from TresPost. A failing post is stored in success and exception
 * instead of being thrown, so the bulk decryptor can hand it on to each waiting job. The two-map
 * constructor builds a finished instance from answers already in hand, without posting.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.hc.core5.http.HttpException;
import org.xml.sax.SAXException;

class TresDecryption extends TresPost {
	
	public TresDecryption(Map<String, String> input, TresCredentialsBean credentials, HttpProxyClient factory) {
		
		// The client factory is assigned before the request is built and sent.
		this.httpClientFactory = factory;
		convertToDecryptionRequest(input, credentials);
		
		doPost(credentials.getTresDecryptionURL());
	}
	
	void doPost(String url) {
		try {
			final String response = postToTres(url);
			parseResult(response);
		} catch (SAXException | URISyntaxException | IOException | RuntimeException | HttpException e) {
			this.success = false;
			this.exception = e;
		}
	}
	
	TresDecryption(Map<String, String> input, Map<String, String> tresOutput) {
		List<Integer> errors = new ArrayList<Integer>(); //TODO pass to VldProcess
		// Each input label is kept; a label missing from tresOutput gets a null value.
		for (String label : input.keySet()) {
			this.labels.add(label);
			String value = tresOutput.get(label);
			Integer error = parseErrorCode(value);
			if (error != null) {
				errors.add(error);
			}
			this.result.put(label, value);
		}
	}
	
	private void convertToDecryptionRequest(Map<String, String> input, TresCredentialsBean credentials) {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> e : input.entrySet()) {
			this.labels.add(e.getKey());
			// Values are joined in entry-set order and labels are recorded in the same order; with
			// values a and b and separator S, the body is separator=S&text=aSb& followed by the
			// credentials.
			if (this.labels.size() > 1) buf.append(separator);
			buf.append( TresPost.toUTF8UrlEncoded( e.getValue() ) );
		}
		
		//The call is: text=value1|value2&dn=<server>&pn=<project>&un=<username>&pw=<password>
		buf.insert(0, "text=");
		// The separator parameter is sent only when there is more than one value.
		if (this.labels.size() > 1) {
			buf.insert(0, "separator="+separator+"&");
		}
		buf.append("&");
		buf.append(credentials.asRequestPostData());
		
		this.request = buf.toString();
	}
	
}
