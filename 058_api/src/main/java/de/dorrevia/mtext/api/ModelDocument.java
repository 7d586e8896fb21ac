package de.dorrevia.mtext.api;

/**
* Representation of a model document on the server.
*/
public interface ModelDocument extends PersistentDocument
{
}
