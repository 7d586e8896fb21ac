/*
 * Checked exception carrying only the login ID given to its constructor.
 */
package de.dorrevia.mtext.tonic.user;

@SuppressWarnings("serial")
public class EUserNotFoundException extends Exception {

    final String mLoginId;

    public EUserNotFoundException( String loginId ) {
        mLoginId = loginId;
    }
    
    
}
