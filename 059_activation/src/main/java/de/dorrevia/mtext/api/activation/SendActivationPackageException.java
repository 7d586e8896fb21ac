/*
 * Reports a failed send of an activation package, naming the package and version alongside plain
 * and localized messages. The second constructor also keeps an underlying cause.
 */
package de.dorrevia.mtext.api.activation;

@SuppressWarnings("serial")
public class SendActivationPackageException
        extends LocalizedException
{
    /**
     * Both fields are stored as passed, so either may be null.
     */
    private final String mPackageName;
    private final String mVersion;

    public SendActivationPackageException(String message, String localizedMessage, String packageName, String version)
    {
        super(message, localizedMessage);
        mPackageName = packageName;
        mVersion = version;
    }

    public SendActivationPackageException(String message, String localizedMessage, String packageName, String version, Throwable cause)
    {
        super(message, localizedMessage, cause);
        mPackageName = packageName;
        mVersion = version;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getVersion() {
        return mVersion;
    }

}
