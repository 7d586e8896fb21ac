package de.dorrevia.mtext.format.dataprovider;
// TEMPSTUB
public class DefaultDataBindingDefinitionLoader { }
