package de.dorrevia.mtext.clientserver;

/**
* Interface für Klassen, die automatisch über den StreamParser lesbar/schreibbar sind.
*/
public interface StreamParserReadWrite
{

/**
* Liest Objekt vom Input Stream des StreamParser.
*/
public void readFromStreamParser(StreamParser streamParser)
throws StreamParserException;

/**
* Schreibt Object über StreamParser auf Stream.
*/
public void writeToStreamParser(StreamParser streamParser)
throws StreamParserException;


}
