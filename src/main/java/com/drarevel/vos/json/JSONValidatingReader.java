package com.drarevel.vos.json;

/**
 * A JSONReader that checks the text as it reads and reports a fault to its listener, between
 * start and end, instead of throwing. A faulty text reads as null.
 */
public class JSONValidatingReader extends JSONReader {
    private JSONErrorListener listener;

    public JSONValidatingReader( JSONErrorListener listener ) {
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public Object read( String string ) {
        listener.start( "JSON" );
        Object value = null;
        if ( string == null ) {
            listener.error( "no text", 0 );
        } else {
            try {
                value = super.read( string );
            } catch ( IllegalArgumentException e ) {
                listener.error( e.getMessage(), row() );
            }
        }
        listener.end();
        return value;
    }
}
