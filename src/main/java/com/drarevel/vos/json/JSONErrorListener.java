package com.drarevel.vos.json;

/**
 * An interface for error listening.
 */
public interface JSONErrorListener {
    /** Invoked on error. */
    public void error( String message, int row );

    /** Invoked at the beginning of document parsing or generation. */
    public void start( String type );

    /** Invoked at the end of document parsing or generation. */
    public void end();
}
