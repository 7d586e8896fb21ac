/*
 * Supplies XML input for data mappings from a web service reply, which is either given directly as
 * text or fetched over HTTP. The reply-text constructor converts the reply at once. The URL
 * constructors only store the endpoint, and getSource calls the service on first use. It sends the
 * stored SOAP message by POST when one exists, and otherwise a GET request built from the URL, the
 * method and the query parameters. processResponse then turns the reply into a UTF-8 stream
 * source, passing XML through and converting a JSON object to XML first.
 */
package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.util.StringUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONObject;
import org.json.XML;

public class WSDataSource extends XMLDataSource {
	
	private static final boolean DEBUG = false;
	
	private final String mSoapMessage;
	private final String mMethod;
	private final String mUrl;
	private final Map<String, String> mParameters;

	/**
	 * Converts the given reply at once; since no URL, message or method is kept, this instance has
	 * nothing to call a service with.
	 */
	public WSDataSource(String response) throws IOException {
		super((Source)null);
		processResponse(response);		
		mUrl = null;
		mSoapMessage = null;
		mMethod = null;	
	    mParameters = null;
	}

	private void processResponse(String response) throws UnsupportedEncodingException {
		// Only the first and last non-blank characters are checked; everything else must parse as
		// a JSON object. XML.toString turns each key into an element, e.g. {"a":1} becomes
		// <a>1</a>; several keys are enclosed in a common root element.
		if (isXML(response)) {
			setSource(new StreamSource(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))));
		} else {
			// Text that does not look like XML, including an empty reply, must be a JSON object;
			// otherwise JSONObject throws a JSONException.
			JSONObject json = new JSONObject(response);
			String xml = json.length() > 1 ? XML.toString(json, "root") : XML.toString(json);
			setSource(new StreamSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		}
	}
	
	public WSDataSource(String url, String soapMessage) {
		super((Source)null);
		mUrl = url;
		mSoapMessage = soapMessage;
		mMethod = null;
		mParameters = null;
	}
	
	public WSDataSource(String url, String method, Map<String, String> parameters) {
		super((Source)null);
		mUrl = url;
		mSoapMessage = null;
		mMethod = method;	
		mParameters = parameters;
	}

    /**
     * Returns the source, loading it if necessary.
     *
     * @throws IOException If calling the service fails.
     */
    @Override
	public Source getSource() throws IOException {
		// Locking on the instance keeps concurrent callers from calling the service at the same
		// time and from setting the source twice.
		synchronized (this) {
			if (!isSourceSet()) {
				String response = null;
				if (mSoapMessage != null) {
					response = callSoapMessage();
				} else {
					response = callWebService();
				}
				if (response != null) {
					processResponse(response);
				}
			}
		}
		return super.getSource();
	}

	private boolean isXML(String response) {
		return response.trim().startsWith("<") && response.trim().endsWith(">");
	}

	public String callSoapMessage() throws IOException {
		String result = "";

		HttpURLConnection con = openConnection();
		con.setRequestMethod("POST");

		con.setRequestProperty("Content-type", "text/xml; charset=utf-8");
		con.setDoOutput(true);
		String reqXML = mSoapMessage;
		try {
			// The body must be written and its stream closed before getInputStream, which sends
			// the request and waits for the reply; disconnect in finally releases the connection
			// even when reading fails.
			try (OutputStream reqStream = con.getOutputStream()) {
				reqStream.write(reqXML.getBytes(StandardCharsets.UTF_8));
			}

			InputStream resStream = con.getInputStream();
			result = convertStreamToString(resStream);
		} finally {
			con.disconnect();
		}
		sysout(result);
		return result;
	}

	@SuppressFBWarnings("SECSSSRFUC")
	private HttpURLConnection openConnection() throws IOException {
		String urlStr = mUrl;

        // Example: with mUrl U, method m and one parameter id with value "a b", the loop below
        // yields U/m?id=a+b&.
        if (!StringUtilities.isEmpty(mMethod)) {
			urlStr = urlStr + "/" + mMethod;
		}

        if (mParameters != null && mParameters.size() > 0) {
			urlStr = urlStr + "?";

			Iterator<Map.Entry<String, String>> keyValuePairs = this.mParameters.entrySet().iterator();
			while(keyValuePairs.hasNext()) {
				Map.Entry<String, String> entry = keyValuePairs.next();
				String parameterName = entry.getKey();
				String parameterValue = entry.getValue();
				sysout(parameterName + "-" + parameterValue);

				// Only values are URL-encoded, names are appended as they are, and an ampersand
				// remains after the last pair.
				urlStr = urlStr + parameterName + "=" + URLEncoder.encode(parameterValue, StandardCharsets.UTF_8) + "&";
			}
		}
		URL url = new URL(urlStr);
		return (HttpURLConnection)url.openConnection(getProxy());
	}

	public static String convertStreamToString(InputStream inputStream) throws IOException {
		if (inputStream != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));
				// readLine drops each line terminator and a newline is appended instead, so CR LF
				// line ends become LF and any non-empty content ends with a newline.
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				inputStream.close();
			}
			return sb.toString();
		} else {  
			return "";
		}   
	}

	private void sysout(String message) {
		if (DEBUG) {
			// Output stays off while the DEBUG constant is false.
			System.out.println(message);
		}
	}

	private Proxy getProxy() {
		// The first proxy with an address from the default ProxySelector is used; a list of only
		// direct entries leaves NO_PROXY, and any exception during lookup is printed and NO_PROXY
		// returned.
		Proxy result = Proxy.NO_PROXY;
		try {
			if (StringUtilities.isEmpty(mUrl)) {
				return null;
			}

			ProxySelector proxySelector = ProxySelector.getDefault();
			List<Proxy> listOfProxies = proxySelector.select(new URI(mUrl));
			for(Proxy proxy : listOfProxies) {
				InetSocketAddress addr = (InetSocketAddress)proxy.address();
				if(addr != null) {
					sysout("proxy hostname : " + addr.getHostName());
					sysout("proxy port : " + addr.getPort());
					result = proxy;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String callWebService() throws IOException {
		String result = "";

		HttpURLConnection con = openConnection();
		// Nothing is written to the connection, so the path and query string built in
		// openConnection carry all input; unlike callSoapMessage, the connection is not
		// disconnected here.
		con.setRequestMethod("GET");
		con.setRequestProperty("Content-type", "text/xml; charset=utf-8");

		result = convertStreamToString(con.getInputStream());
		sysout(result);  
		return result;
	}
}
