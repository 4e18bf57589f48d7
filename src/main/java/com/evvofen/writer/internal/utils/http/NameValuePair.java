package com.evvofen.writer.internal.utils.http;

/**
 * This interface represents a name/value pair.
 *
 */
public interface NameValuePair {

    /**
     * Returns the name. 
     * 
     * @return String The name
     */
    String getName();
    
    /**
     * Returns the value. 
     * 
     * @return String The value 
     */
    String getValue();
    
}
