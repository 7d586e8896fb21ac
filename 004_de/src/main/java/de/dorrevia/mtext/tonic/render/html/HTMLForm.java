/*
 * Holds the four settings of an HTML form (id, action, encoding and HTTP method) as immutable
 * values fixed by the constructor. It is the argument type of HTMLBuilder.form.
 */
package de.dorrevia.mtext.tonic.render.html;

public class HTMLForm
{
    /**
     * Constant names match the HTTP method tokens exactly.
     */
    public enum HTTPMethod
    {
        GET, POST
    }

    /**
     * Each constant overrides getValue to supply the MIME type string used as the form's encoding,
     * since the constant names differ from those strings.
     */
    public enum FormEncoding
    {
        URLENCODED
                {
                    @Override
                    public String getValue()
                    {
                        return "application/x-www-form-urlencoded";
                    }
                },
        MULTIPART_MESSAGE
                {
                    @Override
                    public String getValue()
                    {
                        return "multipart/form-data";
                    }
                },
        PLAINTEXT
                {
                    @Override
                    public String getValue()
                    {
                        return "text/plain";
                    }
                };

        public abstract String getValue();
    }

    private final String mId;
    private final String mAction;
    private final FormEncoding mEncoding;
    private final HTTPMethod mMethod;

    /**
     * No argument is checked, so any of the four may be null and the matching getter then returns
     * null.
     */
    public HTMLForm(String id, String action, FormEncoding encoding, HTTPMethod method)
    {
        mId = id;
        mAction = action;
        mEncoding = encoding;
        mMethod = method;
    }

    public String getId()
    {
        return mId;
    }

    public String getAction()
    {
        return mAction;
    }

    public FormEncoding getEncoding()
    {
        return mEncoding;
    }

    public HTTPMethod getMethod()
    {
        return mMethod;
    }

}
