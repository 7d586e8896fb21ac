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

/**
 * XML data source implementation that is used to integrate webservices as a data source.
 * This class does not use JAXRS or any web service deployment so that a full control
 * of the processing can made and micro services can be integrated, e.g. via mapping
 * file adapters.
 *
 */
public class WSDataSource extends XMLDataSource
{
    // enable this for a quick debugging of the webservice integration
    private static final boolean DEBUG = false;

    /**
     * Exactly one mode is active: a pre-fetched response (all fields null), SOAP (mSoapMessage
     * set), or GET (method and parameters).
     */
    private final String mSoapMessage;
    private final String mMethod;
    private final String mUrl;
    private final Map<String, String> mParameters;
    /**
     * Create a new webservice data source for an already executed web service
     * call instead of starting the execution implicitly.
     * @param response the response of the web service
     * @throws IOException if an I/O error occurs
     */
    public WSDataSource(final String response)
            throws IOException
    {
        // The source is set immediately, so getSource never triggers a remote call for this
        // instance.
        super((Source)null);
        processResponse(response);
        mUrl = null;
        mSoapMessage = null;
        mMethod = null;
        mParameters = null;
    }

    /**
     * Process the web service response as a string directly instead of
     * reading from an (lazy loaded) inputstream.
     * @param response the web service response
     * @throws UnsupportedEncodingException if an unsupported encoding occurs
     */
    private void processResponse(final String response) throws UnsupportedEncodingException
    {
    	// A response that looks like XML is used as is. Anything else must parse as a JSON object
    	// and is converted to XML with org.json. That conversion emits one element per top-level
    	// key; several top-level keys are enclosed in a common root element.
    	if (isXML(response)) { 
    		setSource(new StreamSource(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))));
    	} else { // treat as json
    		JSONObject json = new JSONObject(response);
    		
    		String xml = json.length() > 1 ? XML.toString(json, "root") : XML.toString(json);
    		
    		setSource(new StreamSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    	}
    }


    /**
     * Create a new webservice data source for SOAP messages.
     * @param url the url of the SOAP webservice to be invoked
     * @param soapMessage the SOAP message to be sent to the url
     */
    public WSDataSource(final String url, final String soapMessage)
    {
        super((Source)null);
        mUrl = url;
        mSoapMessage = soapMessage;
        mMethod = null;
        mParameters = null;
    }

    /**
     * Construct a new web service data source for a web service request.
     * @param url the url for the webservice call
     * @param method the webservice method to use
     * @param parameters the parameter of the webservice call
     */
    public WSDataSource(final String url, final String method, final Map<String, String> parameters)
    {
        super((Source)null);
        mUrl = url;
        mSoapMessage = null;
        mMethod = method;
        mParameters = parameters;
    }

    @Override
    public Source getSource() throws IOException
    {
        // Synchronized so that concurrent callers trigger at most one remote call. The first
        // response is kept as the source.
        synchronized(this)
        {
            if(!isSourceSet())
            {
                String response = null;
                if (mSoapMessage != null) {
                    response = callSoapMessage();
                } else {
                    response = callWebService();
                }
                // Without a response the source stays unset, and the next getSource call tries
                // again.
                if (response != null) {
                    processResponse(response);
                }
            }
        }
        return super.getSource();
    }

    private boolean isXML(final String response)
    {
        // Only the first and last non-blank characters are checked. For example, "<a/>" counts as
        // XML and "{...}" is parsed as JSON.
        if (response.trim().startsWith("<") && response.trim().endsWith(">")) {
            return true;
        }

        return false;
    }

    public String callSoapMessage() throws IOException {
        String result = "";

        // Send SOAP Message to SOAP Server
        HttpURLConnection con = openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-type", "text/xml; charset=utf-8");
        con.setDoOutput(true);

        String reqXML = mSoapMessage;

        try {
            try (OutputStream reqStream = con.getOutputStream()) {
                // The body is encoded as UTF-8, matching the Content-type header.
                reqStream.write(reqXML.getBytes(StandardCharsets.UTF_8));
            }

            // Print the SOAP Response
            InputStream resStream = con.getInputStream();
            result = convertStreamToString(resStream);
        } finally {
            con.disconnect();
        }

        sysout(result);

        return result;
    }

    /**
     * Open a http connection to the web service URL.
     * @return the connection handle
     * @throws IOException if an I/O error occurs
     */
    @SuppressFBWarnings("SECSSSRFUC")
    private HttpURLConnection openConnection() throws IOException
    {
        String urlStr = mUrl;

        // The URL is built as url + "/" + method, then "?" and name=value& for each entry. For
        // example, method "get" and {id: "a b"} give ".../get?id=a+b&". Only the values are
        // URL-encoded.
        if(!StringUtilities.isEmpty(mMethod))
            urlStr = urlStr + "/"+mMethod;

        if(mParameters != null && mParameters.size() > 0) {
            urlStr = urlStr + "?";
            Iterator it = mParameters.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
                String parameterName = entry.getKey();
                String parameterValue = entry.getValue();
                sysout(parameterName + "-" + parameterValue);

                urlStr = urlStr + parameterName + "=";
                urlStr = urlStr + URLEncoder.encode(parameterValue, StandardCharsets.UTF_8);
                urlStr = urlStr + "&";
            }
        }

        URL url = new URL(urlStr);
        // The connection uses the proxy chosen by getProxy for the base URL.
        return (HttpURLConnection)url.openConnection(getProxy());
    }

    public static String convertStreamToString(final InputStream inputStream) throws IOException
    {
        if(inputStream == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try
        {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            while((line = bufferedReader.readLine()) != null)
            {
                // Each line is re-terminated with "\n", so CRLF becomes LF and a non-empty result
                // always ends with a newline. The bytes are always decoded as UTF-8.
                sb.append(line).append("\n");
            }
        }
        finally
        {
            // The stream is closed even when reading fails.
            inputStream.close();
        }
        return sb.toString();
    }

    private void sysout(String msg) {
        // DEBUG is a compile-time false constant, so nothing is printed.
        if (DEBUG)
            System.out.println(msg);
    }

    // determine the outbound proxy for the web service url
    private Proxy getProxy() {

        // The default ProxySelector decides per URL. The first entry with an address wins, and
        // entries without an address are skipped. If none qualifies, or selection throws (for
        // example on a malformed URI), NO_PROXY is used.
        Proxy result = Proxy.NO_PROXY;

        try {
            if (StringUtilities.isEmpty(mUrl))
                return null;

            ProxySelector proxySelector = ProxySelector.getDefault();
            List<Proxy> listOfProxies = proxySelector.select( new URI( mUrl ) );
            for (Proxy proxy : listOfProxies) {
                InetSocketAddress addr = (InetSocketAddress) proxy.address();
                if (addr == null) {
                    sysout( "proxy : no proxy" );
                } else {
                    sysout( "proxy hostname : " + addr.getHostName() );
                    sysout( "proxy port : " + addr.getPort() );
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

        con.setRequestMethod("GET");
        con.setRequestProperty("Content-type", "text/xml; charset=utf-8");

        result = convertStreamToString(con.getInputStream());

        sysout(result);

        return result;
    }
}
