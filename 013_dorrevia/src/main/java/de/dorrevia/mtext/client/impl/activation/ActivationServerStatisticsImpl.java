/*
 * Turns the raw statistics from a TaskResultStatistics into typed activation values for the
 * installer component. Each getter reads the detail info held by the superclass and maps its
 * status strings onto enum constants, with a default constant for any string that is not
 * recognised. getActivationProperty dispatches a property key to the matching getter, and toString
 * lists every property through it.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.clientserver.TaskResultStatistics;
import de.dorrevia.mtext.internalapi.activation.ActivationResult;
import de.dorrevia.mtext.internalapi.activation.ActivationServerStatistics;
import de.dorrevia.mtext.internalapi.activation.ActivationState;
import de.dorrevia.mtext.internalapi.activation.ActivationStatisticsProperty;
import de.dorrevia.mtext.internalapi.activation.RepositorySynchronisationResult;
import de.dorrevia.mtext.internalapi.activation.RepositorySynchronisationState;
import de.dorrevia.notifications.api.ComponentId;

import java.util.Date;

class ActivationServerStatisticsImpl
        extends ServerStatisticsImpl
        implements ActivationServerStatistics
{
    ActivationServerStatisticsImpl(TaskResultStatistics data)
    {
        // The component id is fixed to INSTALLER; the superclass keeps the raw data that
        // getDetailInfo reads.
        super(ComponentId.INSTALLER, data);
    }

    public Object getActivationProperty( ActivationStatisticsProperty property )
    throws MTextCommunicationException
    {
        // A null property throws NullPointerException at the switch; a constant not handled below
        // yields null.
        switch( property )
        {
            case ACTIVATION_ENABLED:
                // The boolean is autoboxed, so callers receive a Boolean.
                return isActivationEnabled();

            case ACTIVATION_STATUS:
                return getActivationStatus();

            case NEXT_ACTIVATION:
                return getNextActivation();

            case LAST_ACTIVATION_RESULT:
                return getLastActivationResult();

            case REPOSITORY_SYNCHRONISATION_STATE:
                return getRepositorySynchronisationState();

            case LAST_REPOSITORY_SYNCHRONISATION_RESULT:
                return getLastRepositorySynchronisationResult();

            case LAST_REPOSITORY_SYNCHRONISATION_TIME:
                return getLastRepositorySynchronisationTime();

            case CURRENTLY_ACTIVATED_PACKAGE:
                return getCurrentlyActivatedPackage();

            default:
                return null;
        }
    }

    private Date getLastRepositorySynchronisationTime()
    {
        return getDetailInfo().getLastRepositorySynchronisationTime();
    }

    private String getCurrentlyActivatedPackage()
    {
        return getDetailInfo().getCurrentlyActivatedPackage();
    }

    private RepositorySynchronisationResult getLastRepositorySynchronisationResult()
    {
        String status = getDetailInfo().getLastRepositorySynchronisationResult();
        // Only the exact lowercase strings "success" and "failure" are recognised; null or any
        // other text, such as "Success", gives NONE.
        if( "success".equals( status ) )
            return RepositorySynchronisationResult.SUCCESS;
        else if( "failure".equals( status ) )
            return RepositorySynchronisationResult.FAILURE;
        else
            return RepositorySynchronisationResult.NONE;
    }

    private RepositorySynchronisationState getRepositorySynchronisationState()
    {
        String status = getDetailInfo().getRepositorySynchronisationThreadStatus();
        // As above, only the exact lowercase "synchronising" and "waiting" strings are recognised;
        // null or anything else maps to NONE.
        if( "synchronising".equals( status ) )
            return RepositorySynchronisationState.SYNCHRONISING;
        else if( "waiting".equals( status ) )
            return RepositorySynchronisationState.WAITING;
        else
            return RepositorySynchronisationState.NONE;
    }

    public boolean isActivationEnabled() throws MTextCommunicationException
    {
        return getDetailInfo().isActivationAllowed();
    }

    public ActivationState getActivationStatus()
         throws MTextCommunicationException
    {
        String status = getDetailInfo().getActivationThreadStatus();
        // "running" and "sleeping" both mean WAITING; null or any unrecognised text means
        // TERMINATED.
        if( "activating".equals( status ) )
            return ActivationState.ACTIVATING;
        else if( "running".equals( status ) )
            return ActivationState.WAITING;
        else if( "sleeping".equals( status ) )
            return ActivationState.WAITING;
        else
            return ActivationState.TERMINATED;
    }

    public ActivationResult getLastActivationResult()
    throws MTextCommunicationException
    {
        String result = getDetailInfo().getLastActivationResult();
        // Null and "not available" both give NONE, but any other unrecognised string, such as
        // "error", counts as FAILED, unlike the synchronisation result, where unknown text means
        // NONE.
        if( result == null )
            return ActivationResult.NONE;

        if( "not available".equals( result) )
        {
            return ActivationResult.NONE;
        }
        else if( "success".equals( result ) )
        {
            return ActivationResult.SUCCESS;
        }
        else if( "recovered".equals( result ) )
        {
            return ActivationResult.RECOVERY_SUCCESS;
        }
        else if( "recovery failed".equals( result ) )
        {
            return ActivationResult.RECOVERY_FAILED;
        }
        else
        {
            return ActivationResult.FAILED;
        }
    }

    public Date getNextActivation()
    {
        return getDetailInfo().getNextActivationTime();
    }

    @Override
    public String toString()
    {
        // Uses the platform line separator, so the output differs between systems.
        String crlf = System.getProperty( "line.separator" );

        StringBuffer result = new StringBuffer( super.toString() );

        // After the superclass text, one "property=value" line is appended per constant, in
        // declaration order, and a null value prints as "null".
        for( ActivationStatisticsProperty prop : ActivationStatisticsProperty.values() )
        {
            result.append( prop.toString() );
            result.append( "=" );
            result.append( getActivationProperty( prop ) );
            result.append( crlf );
        }
        return result.toString();
    }
}
