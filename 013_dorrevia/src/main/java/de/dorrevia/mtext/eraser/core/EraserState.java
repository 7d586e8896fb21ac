package de.dorrevia.mtext.eraser.core;

/**
 * States of an eraser run. FINISHED and FAILED end a run; the other states precede or accompany
 * it.
 */
public enum EraserState {
    /** just created **/
    NEW,
    /** waiting for execution **/
    WAITING,
    /** at the moment processing **/
    INPROGRESS,
    /** process was finished successfully **/
    FINISHED,
    /** process was aborted with an error **/
    FAILED
}
