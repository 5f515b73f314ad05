package com.braritro.framework.client.context;

/**
 * Holds one value per instance; ClientContextFactory hands out a single shared instance.
 */
public class ClientContext {
    private Object account;

    /**
     * @return the account of a client already logged in on the server side, or null
     */
    public Object getAccount() {
        return account;
    }

    /**
     * Null clears it; the shared instance keeps any value until it is set again.
     */
    public void setAccount(Object account) {
        this.account = account;
    }
}
