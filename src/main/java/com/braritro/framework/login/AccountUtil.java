package com.braritro.framework.login;

import com.braritro.framework.util.MBeanUtil;

import java.security.MessageDigest;
import java.security.Principal;

import javax.management.ObjectName;

import org.jboss.security.SimplePrincipal;

public class AccountUtil {
    private static final String SECURITY_DOMAIN = "PowerPro";
    private static final String SECURITY_MANAGER_NAME = "jboss.security:service=JaasSecurityManager";

    private AccountUtil() {
    }

    /**
     * The hash stored in base_account.pass: SHA-256 of the user name followed by the password, hex-encoded.
     */
    public static String createPasswordHash(String username, char[] password) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        if (username != null) {
            digest.update(username.getBytes("UTF-8"));
        }
        if (password != null) {
            digest.update(new String(password).getBytes("UTF-8"));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Drops the user from JBoss's cache of authenticated users, so that its roles are read again.
     */
    public static void refreshRolesCache(String username) throws Exception {
        ObjectName name = new ObjectName(SECURITY_MANAGER_NAME);
        MBeanUtil.lookupJBossMBeanServer().invoke(name, "flushAuthenticationCache",
                new Object[]{SECURITY_DOMAIN, new SimplePrincipal(username)},
                new String[]{String.class.getName(), Principal.class.getName()});
    }
}
