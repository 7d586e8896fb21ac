/*
 * Compiles a resource name matcher from a configuration item, either from a regular expression
 * given verbatim or from a simpler match string converted into one. The constructor runs
 * createMatch, then compiles getPatternPrefix plus the result. Both run inside the constructor, so
 * a subclass's getPatternPrefix runs before that subclass's own fields are initialized. Equality
 * and hashCode compare the final pattern text, prefix included.
 */
package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractResourceSetup
{
    /**
     * Characters escaped with a backslash in a match string so they are taken literally.
     */
    private static final String SPECIALS = "([\\.\\[\\|\\:\\\\])";
    private static final String WILDCARDS = "([\\*\\?])";

    // any character except path separators
    private static final String NAME_CHAR = "[^\\\\/\\\\\\\\]";

    protected final Pattern mPattern;
    protected String mMatchRegular;
    protected String mTypeId;

    public AbstractResourceSetup(Configuration item, String typeId)
    throws ConfigurationException
    {
        this.createMatch( item, typeId);
        mPattern = Pattern.compile(this.getPatternPrefix() + mMatchRegular);
    }

    /**
     * match-regular is used unchanged; otherwise match, or the deprecated name, is converted. If
     * all three are missing, a ConfigurationException is thrown.
     */
    protected void createMatch( Configuration item, String typeId)
    throws ConfigurationException
    {
        mTypeId = typeId;
        String match;
        match = item.getAttribute( "match-regular", null);
        if ( match == null)
        {
            match = item.getAttribute( "match", null);
            if ( match == null)
            {
                match = item.getAttribute( "name", null);
                if ( match != null)
                {
                    Debug.message( "<resources><" + typeId + ">: configuration attribute 'name' deprecated - use 'match=' instead", 3);
                }
            }
            if ( match != null)
            {
                // Example: logo*.png becomes logo*\.png here, logo(*)\.png after the grouping
                // step, and logo([^\/\\]*)\.png once the wildcard is expanded. So * stands for a
                // run of characters without path separators, and each wildcard is its own capture
                // group. Plain report.png becomes the single group (report\.png).
                match = match.replaceAll( SPECIALS, "\\\\$1");

                // if we have no explicit parenthesis (...) around the expression,
                // put them
                if ( match.indexOf( '(') < 0 && match.indexOf( ')') < 0)
                {
                    if ( match.indexOf('*') > -1 || match.indexOf( '?') > -1)
                    {
                        // put parenthesis around wildcard characters only
                        StringBuilder res = new StringBuilder();

                        for ( int i = 0; i < match.length(); i++)
                        {
                            char c = match.charAt( i);
                            switch ( c)
                            {
                                case '*':
                                case '?':
                                    res.append( '(');
                                    res.append( c);
                                    res.append( ')');
                                    break;

                                default:
                                    res.append( c);
                                    break;
                            }
                        }
                        match = res.toString();
                    }
                    else
                    {
                        match = "(" + match + ")";
                    }
                }
                // Each * or ? keeps its regex meaning but applies to the non-separator class, so ?
                // here allows zero or one such character.
                match = match.replaceAll( WILDCARDS, NAME_CHAR + "$1");
            }
        }

        if ( match == null)
        {
            throw new ConfigurationException( "<resources><" + typeId + ">: configuration attribute 'match=' is missing");
        }

        mMatchRegular = match;
    }

    protected abstract String getPatternPrefix();

    /**
     * Whole-name match, so the prefix must cover any text before the matched part.
     */
    public boolean matches( String name)
    {
        Matcher matcher = mPattern.matcher( name);
        return matcher.matches();
    }


    @Override
    public String toString()
    {
        return mPattern.pattern();
    }

    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    @Override
    public boolean equals( Object other)
    {
        if ( other instanceof AbstractResourceSetup)
        {
            return this.equals( (AbstractResourceSetup)other);
        }

        return false;
    }

    /**
     * Reached from equals(Object) through the cast; compares the pattern texts.
     */
    public boolean equals( AbstractResourceSetup other)
    {
        return this.toString().equals( other.toString());
    }

    public String getMatchRegular()
    {
        return mMatchRegular;
    }

}
