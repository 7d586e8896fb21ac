package de.dorrevia.mtext.client.talker.rest;

/**
 * This Service Provider Interface could be implemented to provide a Security 
 * Token (JWT Token) to forward in Authorization header.
 * Usually that could be done in one web-app, when automatic authentication 
 * is requested using the security mechanism of the hosting server AppServer/JavaEE.
 */
public interface ForwardedTokenProvider {
	
	/**
	 * Provide a JWT Security Token.
	 *
	 * @return the string
	 */
	String provideTokenToForward();
}
