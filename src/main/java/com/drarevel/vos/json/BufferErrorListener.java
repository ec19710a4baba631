package com.drarevel.vos.json;

/**
 * A JSONErrorListener that collects the messages of one document in a buffer.
 */
public class BufferErrorListener implements JSONErrorListener {
    protected StringBuffer buffer = new StringBuffer();

    /** {@inheritDoc} */
    public void start( String type ) {
        buffer.setLength( 0 );
    }

    /** {@inheritDoc} */
    public void error( String message, int row ) {
        buffer.append( "row " ).append( row ).append( ": " ).append( message ).append( '\n' );
    }

    /** {@inheritDoc} */
    public void end() {
    }
}
