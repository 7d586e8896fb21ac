/*
 * Holds the settings for sending one event to Kafka: a server string, dynamic parameters for the
 * message, topic and key, a list of headers that each carry their own charset, and free-form
 * producer properties. Callers fill it through the setters and the two add methods. getHeaders and
 * getProducerProperties hand back the stored collections themselves, not copies. By default it
 * waits for each send and does not cache the producer.
 */
package de.dorrevia.moms.configuration.extension.stack.kafkaproducer;

import de.dorrevia.moms.configuration.extension.stack.DynamicTypedParameter;
import de.dorrevia.moms.configuration.extension.stack.SingleEventConfiguration;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KafkaProducerExtensionConfiguration extends SingleEventConfiguration {

    /**
     * Immutable header entry. Its constructor is private, so entries are created only through
     * addHeader of the enclosing class.
     */
    public static class KafkaHeader {
    	private final String headerName;
        private final DynamicTypedParameter parameter;
        private final Charset encoding;
		
		private KafkaHeader(String headerName, DynamicTypedParameter parameter, Charset encoding) {
			this.headerName = headerName;
			this.parameter = parameter;
			this.encoding = encoding;
		}

		public String getHeaderName() {
			return headerName;
		}

		public DynamicTypedParameter getParameter() {
			return parameter;
		}

		public Charset getEncoding() {
			return encoding;
		}
    	
    }
    
	private String kafkaServer;
	private DynamicTypedParameter messageSource;
	private DynamicTypedParameter topicSource;
	private DynamicTypedParameter messageKeySource;
	/**
	 * Keeps headers in the order they were added, and a name added twice stays as two separate
	 * entries.
	 */
	private List<KafkaHeader> headers = new ArrayList<>();
	/**
	 * Keeps property names sorted. Adding a name again replaces its value, e.g. adding "acks"="1"
	 * and then "acks"="all" leaves only "all".
	 */
	private TreeMap<String, String> producerProperties = new TreeMap<>();
	private boolean waitForSend = true;
	private boolean cacheProducer = false;
	
	public String getKafkaServer() {
		return kafkaServer;
	}

	public void setKafkaServer(String kafkaServer) {
		this.kafkaServer = kafkaServer;
	}

	public DynamicTypedParameter getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(DynamicTypedParameter messageSource) {
		this.messageSource = messageSource;
	}

	public DynamicTypedParameter getTopicSource() {
		return topicSource;
	}

	public void setTopicSource(DynamicTypedParameter topicSource) {
		this.topicSource = topicSource;
	}

	public DynamicTypedParameter getMessageKeySource() {
		return messageKeySource;
	}

	public void setMessageKeySource(DynamicTypedParameter messageKeySource) {
		this.messageKeySource = messageKeySource;
	}
	
	/**
	 * Exposes the headers only for iteration, in the order they were added.
	 */
	public Iterable<KafkaHeader> getHeaders() {
		return headers;
	}
	
	public void addHeader(String headerName, DynamicTypedParameter headerValue, Charset encoding) {
		headers.add(new KafkaHeader(headerName, headerValue, encoding));
	}

	public Map<String, String> getProducerProperties() {
		return producerProperties;
	}
	
	public void addProducerProperty(String name, String value) {
		producerProperties.put(name, value);
	}

	
	public boolean isWaitForSend() {
		return waitForSend;
	}

	public void setWaitForSend(boolean waitForSend) {
		this.waitForSend = waitForSend;
	}


	public boolean isCacheProducer() {
		return cacheProducer;
	}

	public void setCacheProducer(boolean cacheProducer) {
		this.cacheProducer = cacheProducer;
	}
}
