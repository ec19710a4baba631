/*
 * Parses by recursive descent. read() stores the text and resets pos; value() then picks object(),
 * array(), string(), number() or a keyword from the next character, and each of these advances the
 * shared pos past what it consumed. peek() returns 0 past the end, so every check there fails with
 * a fault instead of an index error. fault() only builds the exception for the caller to throw,
 * and the position left in pos lets row() find the line afterwards. All state is kept in fields,
 * so one instance reads one text at a time.
 */
package com.drarevel.vos.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text into Java values: an object gives a Map, an array a List, a string a String,
 * true and false a Boolean, null null, a whole number a Long and a number with a fraction or an
 * exponent a Double. A fault in the text throws IllegalArgumentException; row() tells its line.
 */
public class JSONReader {
    private String text;
    /**
     * Index of the next unread character; after a fault it still marks where reading stopped.
     */
    private int pos;

    public Object read( String string ) {
        text = string;
        pos = 0;
        Object value = value();
        skipWhiteSpace();
        // Whitespace after the value is allowed, anything else is not: "1 2" reads 1 and then
        // faults at the 2.
        if ( pos < text.length() ) {
            throw fault( "unexpected text after the value" );
        }
        return value;
    }

    /** The line, counted from 1, where reading stopped. */
    protected int row() {
        int row = 1;
        // Counts the newlines before pos, so a fault at the x in "[1,\n x]" is on row 2.
        for ( int i = 0; i < pos && i < text.length(); i++ ) {
            if ( text.charAt( i ) == '\n' ) {
                row++;
            }
        }
        return row;
    }

    private Object value() {
        skipWhiteSpace();
        char c = peek();
        if ( c == '{' ) {
            return object();
        } else if ( c == '[' ) {
            return array();
        } else if ( c == '"' ) {
            return string();
        } else if ( c == '-' || ( c >= '0' && c <= '9' ) ) {
            return number();
        } else if ( text.startsWith( "true", pos ) ) {
            pos += 4;
            return Boolean.TRUE;
        } else if ( text.startsWith( "false", pos ) ) {
            pos += 5;
            return Boolean.FALSE;
        } else if ( text.startsWith( "null", pos ) ) {
            pos += 4;
            return null;
        }
        throw fault( "a value was expected" );
    }

    private Map<String, Object> object() {
        // LinkedHashMap keeps members in text order; a repeated name keeps its first place but
        // takes the later value.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        pos++;
        skipWhiteSpace();
        if ( peek() == '}' ) {
            pos++;
            return map;
        }
        while ( true ) {
            skipWhiteSpace();
            // This check is also reached after a comma, so a trailing comma as in {"a":1,} faults
            // here.
            if ( peek() != '"' ) {
                throw fault( "a member name was expected" );
            }
            String key = string();
            skipWhiteSpace();
            expect( ':' );
            map.put( key, value() );
            skipWhiteSpace();
            if ( peek() == '}' ) {
                pos++;
                return map;
            }
            expect( ',' );
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<Object>();
        pos++;
        skipWhiteSpace();
        if ( peek() == ']' ) {
            pos++;
            return list;
        }
        while ( true ) {
            // After a comma value() runs again, so [1,] faults with "a value was expected".
            list.add( value() );
            skipWhiteSpace();
            if ( peek() == ']' ) {
                pos++;
                return list;
            }
            expect( ',' );
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while ( true ) {
            char c = peek();
            // Advanced before the checks; the fault branches step back so that pos points at the
            // offending character.
            pos++;
            if ( c == '"' ) {
                return sb.toString();
            } else if ( c < ' ' ) {
                pos--;
                throw fault( "unterminated string or control character in a string" );
            } else if ( c != '\\' ) {
                sb.append( c );
                continue;
            }
            c = peek();
            pos++;
            switch ( c ) {
            case '"': case '\\': case '/': sb.append( c ); break;
            case 'b': sb.append( '\b' ); break;
            case 'f': sb.append( '\f' ); break;
            case 'n': sb.append( '\n' ); break;
            case 'r': sb.append( '\r' ); break;
            case 't': sb.append( '\t' ); break;
            case 'u':
                if ( pos + 4 > text.length() ) {
                    throw fault( "bad \\u escape" );
                }
                try {
                    sb.append( (char) Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
                } catch ( NumberFormatException e ) {
                    throw fault( "bad \\u escape" );
                }
                pos += 4;
                break;
            default:
                pos--;
                throw fault( "bad escape" );
            }
        }
    }

    private Object number() {
        int start = pos;
        boolean whole = true;
        if ( peek() == '-' ) {
            pos++;
        }
        // At least one digit is needed, so "-", "1." and "1e" all fault.
        digits();
        if ( peek() == '.' ) {
            pos++;
            digits();
            whole = false;
        }
        if ( peek() == 'e' || peek() == 'E' ) {
            pos++;
            if ( peek() == '+' || peek() == '-' ) {
                pos++;
            }
            digits();
            whole = false;
        }
        String s = text.substring( start, pos );
        try {
            // For "-12" whole stays true and a Long results, while "1.5e3" sets it false and gives
            // Double 1500.0; only Long.valueOf can fail here, for a whole number beyond the long
            // range such as 99999999999999999999.
            return whole ? (Object) Long.valueOf( s ) : (Object) Double.valueOf( s );
        } catch ( NumberFormatException e ) {
            throw fault( "number out of range: " + s );
        }
    }

    private void digits() {
        if ( !Character.isDigit( peek() ) ) {
            throw fault( "a digit was expected" );
        }
        while ( Character.isDigit( peek() ) ) {
            pos++;
        }
    }

    private void expect( char c ) {
        if ( peek() != c ) {
            throw fault( "'" + c + "' was expected" );
        }
        pos++;
    }

    /** The character at the reading position, or 0 at the end of the text. */
    private char peek() {
        return pos < text.length() ? text.charAt( pos ) : 0;
    }

    private void skipWhiteSpace() {
        while ( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
            pos++;
        }
    }

    private IllegalArgumentException fault( String message ) {
        return new IllegalArgumentException( message + " at character " + pos );
    }
}
