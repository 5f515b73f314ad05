/*
 * Hands every caller the same single ClientContext, created once when the class loads.
 */
package com.braritro.framework.client.context;

public class ClientContextFactory {
    private static final ClientContext clientContext = new ClientContext();

    private ClientContextFactory() {
    }

    public static ClientContext getClientContext() {
        return clientContext;
    }
}
