/*
 * Holds the settings of one TRES service account and turns them into the credential part of each
 * post body and into the service URLs. asRequestPostData is appended to every encryption and
 * decryption request, and a non-blank channel switches encryption to the translate resource.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import org.apache.commons.lang3.StringUtils;

/**
 * Bean class to hold credentials for a TRES service account. 
 */
public class TresCredentialsBean {
	
	private String serverUrl = "https://service-a.example/";
	private String username;
	private String password;
	private String onBehalf;
	private String server;
	private String project;
	private String channel;
	
	/**
	 * Throws IllegalStateException unless username, password, server and project are all
	 * non-blank. server is inserted as is while the other values are URL-encoded, and oboun and cn
	 * are added only when their values are non-blank.
	 */
	String asRequestPostData() {
		throwIllegalStateWhenBlank(username, password, server, project);
		
		return "dn="+server
				+ "&pn="+TresPost.toUTF8UrlEncoded(project)
				+ "&un="+TresPost.toUTF8UrlEncoded(username)
				+ "&pw="+TresPost.toUTF8UrlEncoded(password)
				+ (StringUtils.isBlank(onBehalf) ? "" : "&oboun=" + TresPost.toUTF8UrlEncoded(onBehalf))
				+ (StringUtils.isBlank(channel) ? ""
						: "&cn="+TresPost.toUTF8UrlEncoded(channel));
	}
	
	private void throwIllegalStateWhenBlank(String... credentials) {
		for (String v : credentials) {
			if ( StringUtils.isBlank(v) ) {
				throw new IllegalStateException("Need complete set of credentials");
			}
		}
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setOnBehalf(String onBehalf) {
		this.onBehalf = onBehalf;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public void setProject(String project) {
		this.project = project;
	}
	
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Adds a slash only when serverUrl lacks one, so both 'base' and 'base/' give
	 * 'base/tres/Service/decryptpost'.
	 */
	private String buildServiceURL(String servicePart) {
		return this.serverUrl + (this.serverUrl.endsWith("/") ? "" : "/") + servicePart;
	}
	
	public String getTresDecryptionURL() {
		return buildServiceURL("tres/Service/decryptpost");
	}
	
	public String getTresEncryptionURL() {
		return StringUtils.isBlank(this.channel) ?
				buildServiceURL("tres/Service/encryptpost")
				:buildServiceURL("tres/Service/translatepost");
	}
	
	/**
	 * Same test as getTresEncryptionURL, so a channel both selects the translate resource and adds
	 * the en flag in TresEncryption.
	 */
	public boolean usesChannel() {
		return StringUtils.isNoneBlank(this.channel); 
	}
	
}
