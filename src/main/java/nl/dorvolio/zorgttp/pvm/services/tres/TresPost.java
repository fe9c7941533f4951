/*
 * Base for one TRES request. postToTres sends whatever request holds and parseResult walks labels,
 * so both must be filled before posting. The body goes through a per-thread pooled Apache
 * HttpClient when a client factory is set, or through HttpURLConnection otherwise. The XML reply
 * carries ResponseCode and ResponseMessage texts as lists joined by separator, where position i
 * belongs to labels[i]. Values land in result in label order, error codes land in tresErrors, and
 * callers read success and exception through isSuccess and the field.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

abstract class TresPost
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TresPost.class);
	protected static final String TRES_RESPONSE_MESSAGE_XML_TAG = "ResponseMessage";
	protected static final String TRES_RESPONSE_CODE_XML_TAG = "ResponseCode";
	protected static final String USER_AGENT = "ZTTP_PVM_XML/1.1";
	protected static final DocumentBuilder dBuilder;
	static {  
		DocumentBuilder builder=null;
		try
		{
			builder = XMLFactoryCache.getDocumentBuilderFactory().newDocumentBuilder();
		} 
		catch (ParserConfigurationException e) {}
		dBuilder=builder;  
	}
	/**
	 * Starts true; nothing in this class sets it to false.
	 */
	boolean success = true;
	Exception exception = null;
	/**
	 * Stays empty until parseResult completes.
	 */
	int[] tresErrors = new int[0];
	/**
	 * Used as a regex by String.split; it contains no special characters, so it matches literally.
	 */
	String separator = "#--";
	String request;
	List<String> labels = new ArrayList<>();
	/**
	 * A LinkedHashMap so that iterating the result follows label order.
	 */
	Map<String, String> result = new LinkedHashMap<>();
	HttpProxyClient httpClientFactory;
	/**
	 * HttpClient instances are kept per thread and per client factory, so that the later requests
	 * of a thread reuse the client that its first request made.
	 */
	private static final ThreadLocal<Map<HttpProxyClient, HttpClient>> pooledClients = new ThreadLocal<Map<HttpProxyClient, HttpClient>>()
	{
		@Override
		protected Map<HttpProxyClient, HttpClient> initialValue()
		{
			return new HashMap<>();
		}
	};

	
	Integer parseErrorCode(String value)
	{
		return null;
	}
	
	void parseResult(String response) throws SAXException, IOException
	{


		Document doc;
		// One static DocumentBuilder is shared by every instance and is not thread-safe, so parse
		// and reset run under its lock. Reset sits in finally so that a failed parse still leaves
		// the builder reusable.
		synchronized (dBuilder)
		{
			try (ByteArrayInputStream in = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)))
			{
				// Parse the content to Document object
				doc = dBuilder.parse(in);
			}
			finally
			{
				// Reset parser for another use
				dBuilder.reset();
			}
		}

		if (doc.getElementsByTagName(TRES_RESPONSE_CODE_XML_TAG).getLength() == 0)
		{
			// A reply without a code is treated as unparseable rather than as an empty result.
			throw new SAXException("Cannot find ResponseCode tag");
		}
		
		// Example: labels [a,b,c], codes "0#--12", messages "x#--bad". a gets "x". b gets
		// "[TRES-ERROR:12]_bad" and 12 is recorded. c is past the two codes, so it falls to the
		// else branch below.
		String[] responseCodes =  doc.getElementsByTagName(TRES_RESPONSE_CODE_XML_TAG).item(0).getTextContent().split(separator);
		String[] responseMessages =  doc.getElementsByTagName(TRES_RESPONSE_MESSAGE_XML_TAG).item(0).getTextContent().split(separator);

		List<Integer> nonZeroResults = new LinkedList<Integer>();
		int idx=0;
		for (String l : labels)
		{
			if(idx < responseCodes.length)
			{
				// A code that is not numeric throws NumberFormatException out of parseResult, and
				// tresErrors keeps its previous value.
				if (Integer.parseInt(responseCodes[idx]) == 0)
				{	// Plain value 
					result.put(l, responseMessages[idx]);
				}
				else
				{	// Non-zero codes are errors, their result should be ignored
					result.put(l, "[TRES-ERROR:" + responseCodes[idx] + "]_" + responseMessages[idx]);
					nonZeroResults.add(Integer.parseInt(responseCodes[idx]));
				}
			}
			else
			{
				// If responseCodes[0] is "0" this still marks the label as an error and records 0 in
				// tresErrors.
				result.put(l, "[TRES-ERROR:" + responseCodes[0] + "]_" + responseMessages[0]);
				// Continuing the example, c gets "[TRES-ERROR:0]_x", so tresErrors ends as [12,
				// 0].
				nonZeroResults.add(Integer.parseInt(responseCodes[0]));
			}
			idx++;
		}
		int[] errors = new int[nonZeroResults.size()];
		idx=0;
		for(Integer i: nonZeroResults)
		{
			errors[idx++]=i;
			
		}
		// Assigned only after every label is processed.
		tresErrors=errors;
	}
	
	public Map<String, String> getResult()
	{
		// Returns the live map, so later changes by the caller show here too.
		return result;
	}
	public int[] getTresErrors()
	{
		return tresErrors;
	}
	public boolean isSuccess()
	{
		return success;
	}

	String postToTres(String tresAddress) throws URISyntaxException , IOException, HttpException
	{
		// After this call request is null, so each instance posts its body only once.
		String postdata = request;
		// Drop the request reference before posting
		request = null;  
		
		// The presence of a client factory alone chooses the transport.
		if(httpClientFactory!=null)
		{
			return openViaClient(tresAddress, postdata);
		}
		
		return postToTresWithURLConnection(tresAddress, postdata);
	}

	String postToTresWithURLConnection(String tresAddress, String postdata) throws URISyntaxException, IOException
	{
		HttpURLConnection con = openHttpConnection(tresAddress);
		
		con.setRequestMethod("POST");
		con.setRequestProperty("user-Agent", USER_AGENT);
		con.setRequestProperty("accept", "text/xml");
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		if(LOGGER.isTraceEnabled())
		{
			LOGGER.trace("tres-post size:" + postdata.getBytes().length);
		}
		// writeBytes sends only the low eight bits of each char. Text passed through
		// toUTF8UrlEncoded is plain ASCII and goes through unchanged.
		wr.writeBytes(postdata);
		wr.flush();
		wr.close();
		int responseCode = con.getResponseCode();
		// Any status other than 200 disconnects and throws an IOException with the code.
		if (responseCode == HttpURLConnection.HTTP_OK)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuilder response = new StringBuilder();
			// readLine drops line breaks, so the returned XML is its lines joined without
			// newlines. The reader uses the platform default charset.
			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine);
			}
			in.close();
			con.disconnect();
			return response.toString();
		}
		con.disconnect();
		throw new IOException("Unexpected HTTP response: " + responseCode );
	}

	private String openViaClient(String address, String postdata) throws IOException, ParseException
	{
		// The first request of a thread creates a client through the factory. Later requests on
		// that thread with the same factory reuse it.
		HttpClient c = pooledClients.get().computeIfAbsent(httpClientFactory, HttpProxyClient::createHttpClient);
		HttpPost post = new HttpPost(address);
		// Unlike the HttpURLConnection path, this body is encoded as UTF-8.
		final StringEntity msg = new StringEntity(postdata, StandardCharsets.UTF_8);
		post.setEntity(msg);
		HttpResponse execute = c.execute(post);
		try
		{
			int responseCode = execute.getCode();
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				return EntityUtils.toString(((HttpEntityContainer)execute).getEntity(), "UTF-8");
			}
			// The body of a non-200 reply is consumed so that its connection can be released
			// before the exception is thrown.
			EntityUtils.consume(((HttpEntityContainer)execute).getEntity());
			throw new IOException("Unexpected HTTP response: " + responseCode );
		}
		finally
		{
			// Closing in finally releases the response both after a successful read and after the
			// throw.
			if(execute instanceof ClassicHttpResponse)
			{
				((ClassicHttpResponse)execute).close();
			}
		}
	}

	private HttpURLConnection openHttpConnection(String address) throws URISyntaxException, IOException
	{
		// Going through URI first makes a malformed address fail with URISyntaxException.
		final URL tresUrl = new URI(address).toURL();
		URLConnection urlCon = tresUrl.openConnection();
		if(urlCon instanceof HttpURLConnection)
		{	// Minimal checking whether its Http.
			return (HttpURLConnection) urlCon;
		}
		// A non-HTTP scheme such as file gives another URLConnection type, and the message names
		// its class.
		throw new MalformedURLException("Cannot open a HTTP connection to '"+address+"', getting "+(urlCon==null?"null":(urlCon.getClass().getSimpleName()+ " instead.")));
	}

	static String toUTF8UrlEncoded(String in)
	{
		// Encodes as application/x-www-form-urlencoded in UTF-8, so a space becomes '+'.
		return URLEncoder.encode(in, StandardCharsets.UTF_8);
	}

}
