/*
 * Wraps one ResourceBundle, loaded by name through getMessages, and looks up strings in it; a key
 * missing from the bundle returns the key framed in exclamation marks, so key "a" gives "!a!"
 * instead of an exception.
 */
package com.braritro.framework.login;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessagesFactory {

    private final ResourceBundle resourceBundle;

    private MessagesFactory(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public static MessagesFactory getMessages(String bundleName) {
        return new MessagesFactory(ResourceBundle.getBundle(bundleName));
    }

    public String getString(String key) {
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
