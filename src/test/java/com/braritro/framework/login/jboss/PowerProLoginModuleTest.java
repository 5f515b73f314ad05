/*
 * Drives real JAAS logins through the JBoss class against the H2 sample data, and checks the
 * principals and roles granted, the counting and locking of failed attempts, and the refusal
 * messages, compared by key with the module's Messages bundle. Each test starts from freshly
 * reloaded data, reads the database through the same JNDI DataSource the module is given, and
 * inspects the calls recorded on the security manager and caching service MBeans.
 */
package com.braritro.framework.login.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braritro.framework.client.context.ClientContextFactory;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

import standin.JBoss;

/**
 * Logs in through JAAS and the module, as JBoss does, on the JBoss stand-in's sample data.
 */
public class PowerProLoginModuleTest {

    @Before
    public void setUp() throws Exception {
        JBoss.start();
        // start only acts once per JVM, but tests change rows and the recorded calls, so each test
        // reloads both.
        JBoss.reset();
    }

    @Test
    public void loginGivesPrincipalAndRoles() throws Exception {
        Subject subject = JBoss.login("web", "secret");
        assertTrue(subject.getPrincipals().toString(), names(subject.getPrincipals()).contains("web"));
        assertEquals(new HashSet<String>(Arrays.asList("user", "admin")), roles(subject));
        // ddb's single role comes back even though its name matches no other role here.
        assertEquals(Collections.singleton("no_such_role"), roles(JBoss.login("ddb", "secret")));
    }

    @Test
    public void wrongPasswordsAreCountedUntilTheAccountIsLocked() throws Exception {
        assertNull(sql("SELECT login_attempts FROM base_account WHERE username = 'web'"));
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals(message(7), refusal("web", "wrong"));
            // attempt is boxed to Integer, since the Object overload of assertEquals is chosen, so
            // the column must also read back as an Integer.
            assertEquals(attempt, sql("SELECT login_attempts FROM base_account WHERE username = 'web'"));
            // The first two failures leave the account enabled; the third sets enabled to 0.
            assertEquals(attempt == 3 ? 0 : 1, sql("SELECT enabled FROM base_account WHERE username = 'web'"));
        }
        assertEquals(Arrays.asList("PowerPro/web", "PowerPro/web", "PowerPro/web"), JBoss.securityManager.flushed);
        assertEquals(message(0), sql("SELECT log_message FROM base_account WHERE username = 'web'"));
        // Locking also asks the caching service to drop account 1 once, not once per failure.
        assertEquals(Arrays.asList("1 [com.braritro.framework.enterprise.client.dto.BaseAccountDTO]"), JBoss.cachingService.removed);
        // Once locked, even the right password is refused, with a different message.
        assertEquals(message(4), refusal("web", "secret"));

        assertEquals(message(7), refusal("admin", "wrong"));
        sql("UPDATE base_glob_account_policy SET max_login_attempts = 0");
        assertEquals(message(7), refusal("ddb", "wrong"));
        // Neither admin's failure nor ddb's failure with max_login_attempts at 0 recorded any
        // count.
        assertNull(sql("SELECT MAX(login_attempts) FROM base_account WHERE username IN ('admin', 'ddb')"));
    }

    @Test
    public void rightPasswordClearsFailedAttempts() throws Exception {
        refusal("web", "wrong");
        JBoss.login("web", "secret");
        assertEquals(0, sql("SELECT login_attempts FROM base_account WHERE username = 'web'"));
    }

    @Test
    public void unknownAndDisabledAccountsAreRefused() throws Exception {
        sql("UPDATE base_account SET enabled = 0 WHERE username = 'ddb'");
        assertEquals(message(5), refusal("ddb", "secret"));
        sql("UPDATE base_account SET expiring = 1 WHERE username = 'ddb'");
        // With expiring also set, the refusal changes from key 5 to key 3.
        assertEquals(message(3), refusal("ddb", "secret"));
    }

    @Test
    public void serverClientLogsInToDisabledAccount() throws Exception {
        sql("UPDATE base_account SET enabled = 0 WHERE username = 'ddb'");
        ClientContextFactory.getClientContext().setAccount("server");
        try {
            assertTrue(names(JBoss.login("ddb", "secret").getPrincipals()).contains("ddb"));
        } finally {
            // The client context is one static object, so leaving "server" set would let later
            // tests log into disabled accounts.
            ClientContextFactory.getClientContext().setAccount(null);
        }
    }

    @Test
    public void ordinaryUserNeedsLicence() throws Exception {
        // The right password is refused here because the host's LicenseManager returns null for
        // every licence property.
        assertEquals(message(2), refusal("anna", "secret"));
    }

    private static String message(int key) {
        return Messages.getString("PowerProLoginModule." + key);
    }

    /** The module's own message for a refused login: the cause's where picketbox wraps it. */
    private static String refusal(String username, String password) {
        try {
            JBoss.login(username, password);
        } catch (LoginException ex) {
            return (ex.getCause() != null ? ex.getCause() : ex).getMessage();
        }
        // Reached only when the login succeeded; the return after it just satisfies the compiler.
        fail(username + " logged in");
        return null;
    }

    private static Set<String> names(Set<Principal> principals) {
        Set<String> names = new HashSet<String>();
        for (Principal principal : principals) {
            names.add(principal.getName());
        }
        return names;
    }

    private static Set<String> roles(Subject subject) {
        for (Principal principal : subject.getPrincipals()) {
            if ("Roles".equals(principal.getName())) {
                return new HashSet<String>(JBoss.members((Group) principal));
            }
        }
        // A subject without a Roles group yields null, which then fails the set comparison.
        return null;
    }

    /** Runs an update, or a query whose first value it returns. */
    private static Object sql(String sql) throws Exception {
        // The in-memory database is kept alive by DB_CLOSE_DELAY=-1, so this connection sees the
        // module's writes.
        Connection conn = ((DataSource) new InitialContext().lookup(JBoss.DS_JNDI_NAME)).getConnection();
        try {
            Statement st = conn.createStatement();
            // execute returns false for an UPDATE, which has no result set.
            if (!st.execute(sql)) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            rs.next();
            return rs.getObject(1);
        } finally {
            conn.close();
        }
    }
}
