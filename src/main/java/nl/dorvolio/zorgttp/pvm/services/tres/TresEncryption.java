/*
 * Encrypts a map of labelled values, or translates them when the account has a channel, in one
 * TRES post sent from the constructor, and stores the outcome in the fields inherited from
 * TresPost. The request carries the joined values, the salt and SI flags, an optional channel
 * encryption flag and the account credentials. A subclass can change the channel flag by
 * overriding isChannelEncryptionEnabled.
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

class TresEncryption extends TresPost {
		
	public TresEncryption(Map<String, String> input, boolean salted, boolean withSI, TresCredentialsBean credentials) {
		// Passes a null client factory.
		this(input, salted, withSI, credentials, null);
	}
	
	public TresEncryption(Map<String, String> input, boolean salted, boolean withSI, TresCredentialsBean credentials, HttpProxyClient factory) {
		
		this.httpClientFactory = factory;
		convertToEncryptionRequest(input, salted, withSI, credentials);
		doPost(credentials.getTresEncryptionURL());
	}
	
	void doPost(String url) {
		try {
			final String response = postToTres(url);
			parseResult(response);
		} catch (SAXException | URISyntaxException | IOException | HttpException e) {
			this.success = false;
			this.exception = e;
		}
	}
	
	/**
	 * Builds an instance from answers already in hand, without posting; a label absent from
	 * tresOutput gets null.
	 */
	TresEncryption(Map<String, String> input, Map<String, String> tresOutput) {
		List<Integer> errors = new ArrayList<Integer>(); //TODO pass to VldProcess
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
	
	
	private void convertToEncryptionRequest(Map<String, String> input, boolean salted, boolean withSI, TresCredentialsBean credentials) {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> e : input.entrySet()) {
			this.labels.add(e.getKey());
			if (this.labels.size() > 1) buf.append(separator);
			buf.append( TresPost.toUTF8UrlEncoded( e.getValue() ) );
		}
		
		//The call is: text=value1|value2&se=true&dn=<server>&pn=<project>&un=<username>&pw=<password>
		
		
		buf.insert(0, "text=");
		if (this.labels.size() > 1) {
			buf.insert(0, "separator="+separator+"&");
		}
		
	
		// Unsalted requests also carry si, while salted ones send only se=true, so withSI is then
		// ignored. For example, salted=false with withSI=true gives &se=false&si=true.
		if (!salted) {
			buf.append("&se=false&si=");
			if (withSI) {
				buf.append("true");
			} else {
				buf.append("false");
			}
		} else {
			buf.append("&se=true");
		}
		
		if (credentials.usesChannel()) {
			// en is sent only for channel accounts, and only when the hook returns non-null; the
			// default gives &en=true.
			Boolean cse = isChannelEncryptionEnabled();
			if (cse != null) {
				buf.append("&en=").append(cse.toString());
			}
		}
		
		buf.append("&");
		buf.append(credentials.asRequestPostData());
		
		this.request = buf.toString();
	}
	
	/**
	 * defaults to true.
	 * 
	 * @return if encryption in the channel is to be enabled. 
	 */
	protected Boolean isChannelEncryptionEnabled() {
		return true;
	}
}
