package com.braritro.framework.login;

import com.braritro.framework.util.MBeanUtil;

import java.security.MessageDigest;
import java.security.Principal;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.management.ObjectName;

import org.jboss.security.SimplePrincipal;

public class AccountUtil {
    private static final String SECURITY_DOMAIN = "PowerPro";
    private static final String SECURITY_MANAGER_NAME = "jboss.security:service=JaasSecurityManager";
    /**
     * Changing this changes every hash, so stored passwords would stop matching.
     */
    private static final int HASH_ITERATIONS = 600000;

    private AccountUtil() {
    }

    /**
     * The hash stored in base_account.pass: PBKDF2 (HMAC-SHA-256, 600000 iterations) of the password,
     * salted with the SHA-256 of the user name, hex-encoded. The salt is not random, as the login module
     * compares this hash of the given password with the stored one.
     */
    public static String createPasswordHash(String username, char[] password) throws Exception {
        // The salt is the SHA-256 of the UTF-8 user name. A null name hashes no bytes, so all null
        // names share one salt.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        if (username != null) {
            digest.update(username.getBytes("UTF-8"));
        }
        // A null password is hashed as an empty one. 256 is the key length in bits, giving 32
        // bytes.
        PBEKeySpec spec = new PBEKeySpec(password != null ? password : new char[0], digest.digest(),
                HASH_ITERATIONS, 256);
        StringBuilder hex = new StringBuilder();
        for (byte b : SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded()) {
            // The mask stops negative bytes from sign-extending. 32 bytes give 64 hex characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Drops the user from JBoss's cache of authenticated users, so that its roles are read again.
     */
    public static void refreshRolesCache(String username) throws Exception {
        ObjectName name = new ObjectName(SECURITY_MANAGER_NAME);
        // The signature must name the operation's declared types, Principal rather than
        // SimplePrincipal, or invoke finds no matching operation.
        MBeanUtil.lookupJBossMBeanServer().invoke(name, "flushAuthenticationCache",
                new Object[]{SECURITY_DOMAIN, new SimplePrincipal(username)},
                new String[]{String.class.getName(), Principal.class.getName()});
    }
}
