package com.drarevel.vos.json;

/**
 * A JSONErrorListener that throws IllegalArgumentException on the first error.
 */
public class ExceptionErrorListener extends BufferErrorListener {
    /** {@inheritDoc} */
    public void error( String message, int row ) {
        super.error( message, row );
        throw new IllegalArgumentException( buffer.toString() );
    }
}
