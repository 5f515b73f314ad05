/*
 * Looks up localized text by key, passing each call to one MessagesFactory created once for this
 * package's bundle.
 */
package com.braritro.framework.login.jboss;

import com.braritro.framework.login.MessagesFactory;

public class Messages {

    private static final String BUNDLE_NAME = "com.braritro.framework.login.jboss.messages";
    
    private static final MessagesFactory messagesFactory = MessagesFactory.getMessages(BUNDLE_NAME);
  
    /**
     * No instances; callers use the static method.
     */
    private Messages() {
    }

    public static String getString(String key) {
        return messagesFactory.getString(key);
    }
}
