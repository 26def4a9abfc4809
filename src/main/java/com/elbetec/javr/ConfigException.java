/*
 * Checked exception for configuration reading, either naming a missing key or wrapping another
 * exception.
 */
package com.elbetec.javr;

public class ConfigException extends Exception {

    public ConfigException(String key) {
        super("Configuration file parse error. Could not find a value for key: " + key);
    }

    public ConfigException(Exception e) {
        super(e);
    }
}
