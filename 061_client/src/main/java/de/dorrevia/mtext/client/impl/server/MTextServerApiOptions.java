package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.client.MTextOptions;

/**
 * Options for the server API client.
 */
public class MTextServerApiOptions extends MTextOptions
{
}
