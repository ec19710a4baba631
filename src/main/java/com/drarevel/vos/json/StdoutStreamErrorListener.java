package com.drarevel.vos.json;

/**
 * A JSONErrorListener implementation for debugging.
 */
public class StdoutStreamErrorListener extends BufferErrorListener {
    /** {@inheritDoc} */
    public void end() {
        System.out.print( buffer.toString());
    }
}
