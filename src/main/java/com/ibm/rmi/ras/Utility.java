package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the ORB's messages.
 */
public class Utility {

    private static final ResourceBundle messages =
        ResourceBundle.getBundle("com.ibm.rmi.ras.messages");

    /**
     * @return the message for the key, or the key when there is none
     */
    public static String getMessage(String key) {
        try {
            return messages.getString(key);
        } catch (MissingResourceException e) {
            // A missing key is not an error: the caller gets the key itself as the text.
            return key;
        }
    }
}
