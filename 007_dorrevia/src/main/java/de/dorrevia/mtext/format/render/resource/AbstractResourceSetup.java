/*
 * Turns the match attribute of a resource entry into a compiled regular expression and tests names
 * against it. createMatch builds the expression text from match-regular, from match, or from the
 * older name attribute. The constructor then compiles that text behind a prefix chosen by the
 * subclass. Equality and hashing use the compiled pattern text, so two setups are equal exactly
 * when both the prefix and the expression agree.
 */
package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractResourceSetup {

    /**
     * Characters escaped in plain match values: dot, opening bracket, bar, colon and backslash.
     */
    private static final String SPECIALS = "([\\.\\[\\|\\:\\\\])";

    private static final String WILDCARDS = "([\\*\\?])";

    /**
     * A character class that excludes slash and backslash; it is placed in front of each wildcard
     * so that "*" and "?" never span a directory separator.
     */
    private static final String NAME_CHAR = "[^\\\\/\\\\\\\\]";

    protected final Pattern mPattern;

    protected String mMatchRegular;

    protected String mTypeId;

    public AbstractResourceSetup( Configuration item, String typeId ) throws ConfigurationException {
        // createMatch must run first because it sets mMatchRegular, which a subclass override may
        // rewrite before the pattern is compiled.
        createMatch( item, typeId );
        mPattern = Pattern.compile( getPatternPrefix() + mMatchRegular );
    }

    protected void createMatch( Configuration item, String typeId ) throws ConfigurationException {
        mTypeId = typeId;
        // match-regular is taken as a regular expression exactly as written; only the match and
        // name fallbacks are converted below.
        String match = item.getAttribute( "match-regular", null );
        if ( match == null ) {
            match = item.getAttribute( "match", null );
            if ( match == null ) {
                match = item.getAttribute( "name", null );
                if ( match != null ) {
                    Debug.message( "<resources><" + typeId
                                    + ">: configuration attribute 'name' deprecated - use 'match=' instead", 3 );
                }
            }
            if ( match != null ) {
                // Example: "logo*.png" is escaped to "logo*\.png", its wildcard is wrapped to give
                // "logo(*)\.png", and the final replacement gives "logo([^/\\]*)\.png". A value
                // with no wildcards, such as "logo.png", becomes "(logo\.png)".
                match = match.replaceAll( SPECIALS, "\\\\$1" );
                // A value that already contains parentheses is kept as written, apart from the
                // escaping above, and is not wrapped in a group.
                if ( match.indexOf( '(' ) >= 0 || match.indexOf( ')' ) >= 0 ) {
                    // already a regular expression
                } else if ( match.indexOf( '*' ) > -1 || match.indexOf( '?' ) > -1 ) {
                    StringBuilder res = new StringBuilder();
                    for ( int i = 0; i < match.length(); i++ ) {
                        char c = match.charAt( i );
                        switch ( c ) {
                        case '*': // any number of chars
                        case '?': // at most 1 char
                            res.append( '(' );
                            res.append( c );
                            res.append( ')' );
                            break;
                        default:
                            res.append( c );
                        }
                    }
                    match = res.toString();
                } else {
                    match = "(" + match + ")";
                }

                // we handle every character in a name like
                // - a wild card character "*" or "?"
                // - a name character (no "/" or "\")
                match = match.replaceAll( WILDCARDS, NAME_CHAR + "$1" );
            }
        }

        if ( match == null ) { throw new ConfigurationException(
                "<resources><" + typeId + ">: configuration attribute 'match=' is missing" ); }

        mMatchRegular = match;
    }

    protected abstract String getPatternPrefix();

    public boolean matches( String name ) {
        Matcher matcher = mPattern.matcher( name );
        return matcher.matches();
    }

    public String toString() {
        return mPattern.pattern();
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals( Object other ) {
        if ( other instanceof AbstractResourceSetup ) {
            return equals( (AbstractResourceSetup) other );
        }
        return false;
    }
    
    public boolean equals( AbstractResourceSetup other ) {
        return toString().equals( other.toString() );
    }

    public String getMatchRegular() {
        return mMatchRegular;
    }
}
