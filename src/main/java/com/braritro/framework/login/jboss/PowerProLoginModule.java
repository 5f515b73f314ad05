/*
 * A JBoss JAAS login module checks a username and password against account tables reached through
 * a JNDI data source, enforces license limits, counts failed logins and returns the account's
 * roles. The superclass calls getUsersPassword before validatePassword during one login.
 * getUsersPassword reads the account row and fills the shared accountInfo field. validatePassword
 * uses that field to update or clear the failed-attempt counter and to disable the account, then
 * resets it to null. getRoleSets opens its own connection and merges roles granted and withheld by
 * the account and by its groups.
 */
package com.braritro.framework.login.jboss;

import com.braritro.framework.client.context.ClientContextFactory;
import com.braritro.framework.login.AccountUtil;
import com.braritro.framework.util.MBeanUtil;

import java.security.acl.Group;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;

public class PowerProLoginModule extends UsernamePasswordLoginModule {
    private static final Logger logger = Logger.getLogger(PowerProLoginModule.class.getName());
    private static final String BASE_ACCOUNT_DTO = "com.braritro.framework.enterprise.client.dto.BaseAccountDTO";
    private static final String CACHING_SERVICE_NAME = "name=com.braritro.framework:service=BrariTroCachingService";
    /**
     * Usernames in this set skip checkLicenseRestrictions in getUsersPassword, so they can log in
     * even when the license has expired.
     */
    private static final Set<String> SPECIAL_NAMES = new HashSet<String>(Arrays.asList("ddb", "admin", "web"));
    /**
     * Bind addresses that a demo license accepts; any other value, including a missing
     * jboss.bind.address property, fails the demo check.
     */
    private static final Set<String> LOCAL_HOST = new HashSet<String>(Arrays.asList("127.0.0.1", "localhost"));
    /**
     * The SQL query for retrieving the password (first column)
     */
    private static final String PRINCIPALS_QUERY = "SELECT pass, enabled, LOG_MESSAGE, LOGIN_ATTEMPTS, id \n" +
            "FROM base_account\n" +
            "WHERE username=? AND expiring = 0";

    /**
     * The counter updates and CHANGE_ACCOUNT_STATE match only enabled, non-expiring rows. Failed
     * logins on a disabled account therefore change nothing in the table, and disabling an account
     * that is already disabled does nothing.
     */
    private static final String UPDATE_LOGIN_ATTEMPTS = "UPDATE BASE_ACCOUNT\n" +
            "SET LOGIN_ATTEMPTS = LOGIN_ATTEMPTS + 1 \n" +
            "WHERE USERNAME = ? AND EXPIRING = 0 AND ENABLED = 1";
    private static final String INIT_LOGIN_ATTEMPTS = "UPDATE BASE_ACCOUNT \n" +
            "SET LOGIN_ATTEMPTS = 1 \n" +
            "WHERE USERNAME = ? AND EXPIRING = 0 AND ENABLED = 1";
    private static final String CLEAR_LOGIN_ATTEMPTS = "UPDATE BASE_ACCOUNT \n" +
            "SET LOGIN_ATTEMPTS = 0 \n" +
            "WHERE USERNAME = ? AND EXPIRING = 0 AND ENABLED = 1";
    private static final String CHANGE_ACCOUNT_STATE = "UPDATE BASE_ACCOUNT \n" +
            "SET ENABLED = ?, LOG_MESSAGE = ? \n" +
            "WHERE ID = ? AND EXPIRING = 0 AND enabled = 1";
    /**
     * A missing row or a NULL value is read as 0 by getMaxLoginAttempts, which turns off attempt
     * counting.
     */
    private static final String MAX_LOGIN_ATTEMPTS = "SELECT MAX_LOGIN_ATTEMPTS FROM BASE_GLOB_ACCOUNT_POLICY WHERE id = 0";

    private static final String ACCOUNT_DISABLED_ROLES_QUERY = "SELECT r.name\n" +
            "FROM base_account a\n" +
            "  JOIN base_account_disabled_role ar ON ((ar.IDLEFTFK = a.ID) AND ar.EXPLEFTFK = a.EXPIRING) \n" +
            "  JOIN base_roles r ON ((ar.IDRIGHTFK = r.ID) AND ar.EXPRIGHTFK = r.EXPIRING) \n" +
            "WHERE a.username=?";
    private static final String ACCOUNT_ENABLED_ROLES_QUERY = "SELECT r.name\n" +
            "FROM base_account a\n" +
            "  JOIN base_account_enabled_role ar ON ((ar.IDLEFTFK = a.ID) AND ar.EXPLEFTFK = a.EXPIRING)\n" +
            "  JOIN base_roles r ON ((ar.IDRIGHTFK = r.ID) AND ar.EXPRIGHTFK = r.EXPIRING)\n" +
            "WHERE a.username=? AND a.expiring = 0";
    private static final String GROUP_ENABLED_ROLES_QUERY = "SELECT r.name\n" +
            "FROM base_account a\n" +
            "  JOIN base_account_groups ag ON ((ag.IDLEFTFK = a.ID) AND ag.EXPLEFTFK = a.EXPIRING)\n" +
            "  JOIN base_groups g ON ((ag.IDRIGHTFK = g.ID) AND ag.EXPRIGHTFK = g.EXPIRING)\n" +
            "  JOIN base_group_en_role gr ON ((gr.IDLEFTFK = g.ID) AND gr.EXPLEFTFK = g.EXPIRING)\n" +
            "  JOIN base_roles r ON ((gr.IDRIGHTFK = r.ID) AND gr.EXPRIGHTFK = r.EXPIRING)\n" +
            "WHERE a.username=? AND a.expiring = 0 ";
    private static final String GROUP_DISABLED_ROLES_QUERY = "SELECT r.name\n" +
            "FROM base_account a\n" +
            "  JOIN base_account_groups ag ON ((ag.IDLEFTFK = a.ID) AND ag.EXPLEFTFK = a.EXPIRING)\n" +
            "  JOIN base_groups g ON ((ag.IDRIGHTFK = g.ID) AND ag.EXPRIGHTFK = g.EXPIRING)\n" +
            "  JOIN base_group_dis_role gr ON ((gr.IDLEFTFK = g.ID) AND gr.EXPLEFTFK = g.EXPIRING)\n" +
            "  JOIN base_roles r ON ((gr.IDRIGHTFK = r.ID) AND gr.EXPRIGHTFK = r.EXPIRING)\n" +
            "WHERE a.username=? AND a.expiring = 0";
    /**
     * Expiry values from the license are parsed as day, month and four-digit year separated by
     * dots. The shared static parser is used by every instance.
     */
    private static DateFormat licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * JBoss datasource name to lookup
     */
    private String dsJndiName;
    /**
     * Kept on the instance between checks; if the license returns no expires value, the previous
     * value remains and a fresh instance fails the expiry test.
     */
    private Date expiresDate;
    /**
     * Set by getUsersPassword and cleared in validatePassword's finally block, so each account
     * lookup serves exactly one password check.
     */
    private AccountInfo accountInfo;

    /**
     * @see org.jboss.security.auth.spi.UsernamePasswordLoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map sharedState, Map options) {
        super.initialize(subject, callbackHandler, sharedState, options);
        // Falls back to the default JNDI name when the login configuration gives no dsJndiName
        // option.
        dsJndiName = (String) options.get("dsJndiName");
        if (dsJndiName == null) {
            dsJndiName = "java:/PowerProDS";
        }
    }

    /**
     * Override the superclass method to support additional validations
     */
    @Override
    protected boolean validatePassword(String inputPassword,
                                       String expectedPassword) {
        // Without a prior account lookup there is nothing to count or clear, so only the
        // superclass comparison is done.
        if (accountInfo == null) {
            return super.validatePassword(inputPassword, expectedPassword);
        }

        try {
            InitialContext ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(dsJndiName);
            try {
                Connection conn = ds.getConnection();
                try {
                    if (super.validatePassword(inputPassword, expectedPassword)) {
                        /** disabled accounts get here only when logging in from a server client */
                        if (!accountInfo.enabled) {
                            return true;
                        }

                        if (accountInfo.attempts > 0) {
                            // The stored counter is reset only for logins without an account in
                            // the client context, so logins from a server client leave it
                            // unchanged.
                            if (ClientContextFactory.getClientContext().getAccount() == null)
                                clearLoginAttempts(conn);
                        }
                        return true;
                    } else {
                        // Set before the database work so the caller sees a failed login even when
                        // counting is skipped.
                        setValidateError(new FailedLoginException(Messages.getString("PowerProLoginModule.7")));

                        int maxLoginAttempts = getMaxLoginAttempts(conn);
                        String userName = getUsername();
                        /** if maxLoginAttempts == 0 skip counting attempts  */
                        if (maxLoginAttempts == 0 || "admin".equals(userName)) {
                            return false;
                        }

                        /** refresh roles cache */
                        AccountUtil.refreshRolesCache(userName);

                        PreparedStatement ps;

                        // -1 means LOGIN_ATTEMPTS was NULL. Incrementing NULL in SQL would leave
                        // it NULL, so the column is set to 1 instead; the in-memory count is kept
                        // in step with the row.
                        if (accountInfo.attempts == -1) {
                            ps = conn.prepareStatement(INIT_LOGIN_ATTEMPTS);
                            accountInfo.attempts = 1;
                        } else {
                            ps = conn.prepareStatement(UPDATE_LOGIN_ATTEMPTS);
                            accountInfo.attempts++;
                        }
                        try {
                            ps.setString(1, userName);
                            ps.executeUpdate();
                        } finally {
                            ps.close();
                        }

                        // Example: with a maximum of 3 and a stored count of 3, the next failure
                        // makes the count 4, which is greater than 3, so the account is disabled
                        // on the fourth consecutive failure.
                        if (accountInfo.attempts > maxLoginAttempts) {
                            disableAccount(conn);
                        }

                        return false;
                    }
                } finally {
                    conn.close();
                }
            } finally {
                accountInfo = null;
            }
        } catch (Exception ex) {
            logger.error("Error while updating login attempts", ex);
            setValidateError(ex);
        }
        return false;
    }

    /**
     * Sets enabled to 0 with a log message so that later lookups in getUsersPassword report the
     * account as locked. The cached account object is then dropped, so the change does not wait
     * for the cache to refresh.
     */
    private void disableAccount(Connection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(CHANGE_ACCOUNT_STATE);
        try {
            ps.setInt(1, 0);
            ps.setString(2, Messages.getString("PowerProLoginModule.0"));
            ps.setInt(3, accountInfo.accountId);
            ps.executeUpdate();
        } finally {
            ps.close();
        }

        invalidateAccountObject(accountInfo.accountId);
    }

    private int getMaxLoginAttempts(Connection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(MAX_LOGIN_ATTEMPTS);
        try {
            ResultSet rs = ps.executeQuery();
            try {
                if (rs.next()) {
                    int maxAttempts = rs.getInt(1);
                    if (!rs.wasNull()) {
                        return maxAttempts;
                    }
                }
                /** 0 means 'never block' */
                return 0;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    private void clearLoginAttempts(Connection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(CLEAR_LOGIN_ATTEMPTS);
        try {
            ps.setString(1, getUsername());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Calls removeObject on the caching MBean with the account id, the DTO class name and 0.
     * Failures are only logged, so the account stays disabled in the database even if the cache
     * call fails.
     */
    private void invalidateAccountObject(Integer accountId) {
        try {
            ObjectName name = new ObjectName(CACHING_SERVICE_NAME);
            MBeanUtil.lookupJBossMBeanServer().invoke(name, "removeObject", new Object[]{accountId, new String[]{BASE_ACCOUNT_DTO}, 0L}, new String[]{Integer.class.getName(), String[].class.getName(), Long.class.getName()});
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Reads one property of this module's license from the license manager MBean; the fixed string
     * identifies the module, and the result's type depends on the property.
     */
    private Object readLicenseProperty(String property) throws Exception {
        MBeanServer server = MBeanUtil.lookupJBossMBeanServer();
        ObjectName objName = new ObjectName("name=com.braritro:service=LicenseManager");

        return server.invoke(objName, "getModuleLicenseProperty", new Object[]{
                "0C356F62-66B9-41BC-9E98-7CD8D96CC651", property}, new String[]{
                String.class.getName(), String.class.getName()});
    }

    /**
     * Get the user password from the database using the <code>username</code>.
     *
     * @return the password for the username
     * @throws javax.security.auth.login.LoginException
     */
    @Override
    protected String getUsersPassword() throws LoginException {
        String username = getUsername();
        String password = null;
        // Cleared first so a failed lookup cannot leave the previous login's data for
        // validatePassword.
        accountInfo = null;

        // With no username, a hash of null values is returned so that the superclass still has an
        // expected password to compare against; if hashing fails, the empty string is used.
        if (username == null) {
            try {
                return AccountUtil.createPasswordHash(null, null);
            } catch (Exception ex) {
                return "";
            }
        }

        try {
            InitialContext ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(dsJndiName);
            Connection conn = ds.getConnection();
            try {
                if (!SPECIAL_NAMES.contains(username)) {
                    checkLicenseRestrictions();
                }
                accountInfo = new AccountInfo();
                PreparedStatement ps = conn.prepareStatement(PRINCIPALS_QUERY);
                try {
                    ps.setString(1, username);
                    ResultSet rs = ps.executeQuery();
                    try {
                        if (!rs.next()) {
                            // An unknown or expiring username fails here, before any counter
                            // update; accountInfo is already set, but validatePassword is not
                            // reached because this exception ends the login.
                            throw new FailedLoginException(Messages.getString("PowerProLoginModule.3"));
                        }
                        int enabled = rs.getInt("enabled");
                        /** allow login only enabled accounts */
                        if (enabled != 1) {
                            // A disabled account may continue only when the client context already
                            // holds an account. Otherwise the exception message depends on whether
                            // LOG_MESSAGE is set, as it is after disableAccount.
                            if (ClientContextFactory.getClientContext().getAccount() != null)
                                /**
                                 * allows to login only from server client
                                 */
                                ;
                            else if (rs.getString("LOG_MESSAGE") != null) {
                                throw new FailedLoginException(Messages.getString("PowerProLoginModule.4"));
                            } else {
                                throw new FailedLoginException(Messages.getString("PowerProLoginModule.5"));
                            }
                        }
                        password = rs.getString(1);
                        password = convertRawPassword(password);
                        accountInfo.enabled = enabled == 1;
                        accountInfo.accountId = rs.getInt("id");
                        accountInfo.attempts = rs.getInt("LOGIN_ATTEMPTS");
                        // wasNull is checked right after reading LOGIN_ATTEMPTS, because getInt
                        // returns 0 for NULL; -1 then tells validatePassword to set the column to
                        // 1 instead of adding to it.
                        if (rs.wasNull()) {
                            accountInfo.attempts = -1;
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            } finally {
                conn.close();
            }
        } catch (NamingException ex) {
            // A LoginException is rethrown unchanged so that FailedLoginException and its message
            // reach the caller. Naming and other errors are converted, and toString(true) also
            // includes the resolved object.
            throw new LoginException(ex.toString(true));
        } catch (LoginException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new LoginException(ex.toString());
        }
        return password;
    }

    private void checkLicenseRestrictions() throws LoginException {
        try {
            String expires = (String) readLicenseProperty("expires");
            if (expires != null) {
                if (expires.equalsIgnoreCase("never")) {
                    // The largest Date means the license never fails the expiry test.
                    expiresDate = new Date(Long.MAX_VALUE);
                } else {
                    try {
                        expiresDate = licenseDateFormat.parse(expires);
                    } catch (ParseException ex) {
                        throw new LoginException(ex.toString());
                    }
                }
            }
            Boolean demo = (Boolean) readLicenseProperty("demo");
            if (demo != null && demo) {
                String bindAddress = System.getProperty("jboss.bind.address");
                if (!LOCAL_HOST.contains(bindAddress)) {
                    // Thrown inside the try, so the catch below wraps it again as a plain
                    // LoginException built from its toString.
                    throw new FailedLoginException(Messages.getString("PowerProLoginModule.1"));
                }
            }
        } catch (Exception ex) {
            throw new LoginException(ex.toString());
        }

        // A missing or past expiry date blocks the login; a date equal to the current millisecond
        // still passes.
        if (expiresDate == null || expiresDate.getTime() < System.currentTimeMillis()) {
            throw new FailedLoginException(Messages.getString("PowerProLoginModule.2"));
        }
    }

    private Set<String> getRoles(Connection conn, String query, String username) throws LoginException {
        Set<String> roles = new HashSet<String>();

        // A null username gives an empty set without querying, so the merge in getRoleSets still
        // works.
        if (username == null) {
            return roles;
        }

        try {
            PreparedStatement ps = conn.prepareStatement(query);
            try {
                ps.setString(1, username);
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        String name = rs.getString(1);
                        roles.add(name);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException ex) {
            logger.error("SQL failure", ex);
            throw new LoginException(ex.toString());
        }
        return roles;
    }

    /**
     * Get the roles for the current username.
     *
     * @return the roles for the username
     * @throws javax.security.auth.login.LoginException thrown if another
     *                                                  error occurs
     */
    protected Group[] getRoleSets() throws LoginException {
        String username = getUsername();

        Map<String, Group> setsMap = new HashMap<String, Group>();
        try {
            InitialContext ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(dsJndiName);
            Connection conn = ds.getConnection();
            try {
                Set<String> accountEnabledRoles = getRoles(conn, ACCOUNT_ENABLED_ROLES_QUERY, username);
                Set<String> accountDisabledRoles = getRoles(conn, ACCOUNT_DISABLED_ROLES_QUERY, username);
                Set<String> groupEnabledRoles = getRoles(conn, GROUP_ENABLED_ROLES_QUERY, username);
                Set<String> groupDisabledRoles = getRoles(conn, GROUP_DISABLED_ROLES_QUERY, username);

                // The order of steps decides precedence: roles withheld from a group go first,
                // then account grants are added, then account-level withdrawals override both.
                // Example: group grants {a,b}, group withholds {b}, account grants {c}, account
                // withholds {a}, which leaves {c}.
                groupEnabledRoles.removeAll(groupDisabledRoles);
                groupEnabledRoles.addAll(accountEnabledRoles);
                groupEnabledRoles.removeAll(accountDisabledRoles);

                // A placeholder role is added so that every authenticated user gets a Roles group
                // with at least one member.
                if (groupEnabledRoles.isEmpty()) {
                    groupEnabledRoles.add("no_such_role");
                }
                Iterator<String> it = groupEnabledRoles.iterator();
                if (!it.hasNext()) {
                    if (getUnauthenticatedIdentity() == null) {
                        throw new FailedLoginException(Messages.getString("PowerProLoginModule.6"));
                    }
                    return new Group[]{new SimpleGroup("Roles")};
                }
                while (it.hasNext()) {
                    String name = it.next();
                    // Every role goes into the single group named Roles, so the array returned has
                    // one element.
                    String groupName = "Roles";
                    Group group = setsMap.get(groupName);
                    if (group == null) {
                        group = new SimpleGroup(groupName);
                        setsMap.put(groupName, group);
                    }
                    group.addMember(new SimplePrincipal(name));
                }
            } finally {
                conn.close();
            }
        } catch (Exception ex) {
            logger.error("Error while loading account roles", ex);
            throw new LoginException(ex.toString());
        }

        Group[] roleSets = new Group[setsMap.size()];
        setsMap.values().toArray(roleSets);
        return roleSets;
    }

    /**
     * Converts the password read from the database; currently returns it unchanged.
     */
    private String convertRawPassword(String rawPassword) {
        return rawPassword;
    }

    /**
     * Delegates hashing to AccountUtil and ignores digestOption. A null password or any hashing
     * error gives the empty string.
     */
    public String createPasswordHash(String username, String password, String digestOption) {
        try {
            return AccountUtil.createPasswordHash(username, password.toCharArray());
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Per-login data passed from getUsersPassword to validatePassword. attempts holds the stored
     * counter, or -1 when the column is NULL.
     */
    private class AccountInfo {
        private int attempts;
        private boolean enabled;
        private Integer accountId;
    }
}
