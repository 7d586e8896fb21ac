/*
 * Immutable key pairing an action code with an optional parameter, with value-based equals and
 * hashCode so it can serve as a map key.
 */
package de.dorrevia.mtext.tonic.ui.common;

public class ActionKey<C extends Enum>
{
    private final C mCode;
    private final Object mParameter;

    public ActionKey(C code, Object parameter)
    {
        mCode = code;
        mParameter = parameter;
    }

    public C getCode()
    {
        return mCode;
    }

    public Object getParameter()
    {
        return mParameter;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;

        // Standard 31-based combination: for a code with hash h and a null parameter the result is
        // 31*(31+h) = 961+31h.
        result = prime * result + mCode.hashCode();
        result = prime * result + ((mParameter == null) ? 0 : mParameter.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (this == obj)
        {
            return true;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        ActionKey other = (ActionKey) obj;

        // Enum constants are singletons, so comparing by identity is enough.
        if (mCode != other.mCode)
        {
            return false;
        }

        // Parameters are compared with equals, and two null parameters are equal.
        if (mParameter != null)
        {
            return mParameter.equals(other.mParameter);
        }
        else if (other.mParameter == null)
        {
            return true;
        }

        return false;
    }
}
