/*
 * Stand-in for JBoss, the host that loads PowerProLoginModule. JBoss is not rebuilt: this start does
 * its part and no more. It creates the "jboss" MBean server with stand-ins for the three services the
 * module calls, binds an H2 DataSource at java:/PowerProDS through simple-jndi with the schema and
 * stubs/sample-data.sql, gives JAAS the "PowerPro" security domain, and logs users in through the
 * real module: java standin.JBoss user password [password ...]
 */
package standin;

import com.braritro.framework.login.jboss.PowerProLoginModule;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.h2.jdbcx.JdbcDataSource;

public class JBoss {
    public static final String SECURITY_DOMAIN = "PowerPro";
    public static final String DS_JNDI_NAME = "java:/PowerProDS";
    public static final JaasSecurityManager securityManager = new JaasSecurityManager();
    public static final CachingService cachingService = new CachingService();
    private static boolean started;

    /**
     * Sets up the host once per JVM (MBeanUtil caches the MBean server).
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        BasicConfigurator.configure();

        MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
        server.registerMBean(securityManager, new ObjectName("jboss.security:service=JaasSecurityManager"));
        server.registerMBean(cachingService, new ObjectName("name=com.braritro.framework:service=BrariTroCachingService"));
        server.registerMBean(new LicenseManager(), new ObjectName("name=com.braritro:service=LicenseManager"));

        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:powerpro;DB_CLOSE_DELAY=-1");
        new InitialContext().bind(DS_JNDI_NAME, ds);
        reset();

        final Map<String, String> options = new HashMap<String, String>();
        options.put("dsJndiName", DS_JNDI_NAME);
        options.put("hashAlgorithm", "SHA-256");
        options.put("throwValidateError", "true");
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry(PowerProLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        started = true;
    }

    /**
     * Loads the schema and the sample data anew, and clears what the service stand-ins kept.
     */
    public static void reset() throws Exception {
        Connection conn = ((DataSource) new InitialContext().lookup(DS_JNDI_NAME)).getConnection();
        try {
            Statement st = conn.createStatement();
            st.execute("DROP ALL OBJECTS");
            st.execute("RUNSCRIPT FROM 'classpath:/powerpro-schema.sql'");
            st.execute("RUNSCRIPT FROM 'stubs/sample-data.sql'");
        } finally {
            conn.close();
        }
        securityManager.flushed.clear();
        cachingService.removed.clear();
    }

    /**
     * Logs in with a new LoginContext, as JBoss does for each request.
     */
    public static Subject login(final String username, final String password) throws LoginException {
        LoginContext lc = new LoginContext(SECURITY_DOMAIN, new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(username);
                    } else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(password.toCharArray());
                    }
                }
            }
        });
        lc.login();
        return lc.getSubject();
    }

    public static void main(String[] args) throws Exception {
        start();
        for (int i = 1; i < args.length; i++) {
            try {
                for (Principal principal : login(args[0], args[i]).getPrincipals()) {
                    System.out.println(args[i] + ": " + principal.getName()
                            + (principal instanceof Group ? " " + members((Group) principal) : ""));
                }
            } catch (LoginException ex) {
                Throwable cause = ex.getCause();
                System.out.println(args[i] + ": " + ex.getMessage() + (cause != null ? ": " + cause.getMessage() : ""));
            }
        }
    }

    /**
     * The names of a group's members, such as the roles of the subject's Roles group.
     */
    public static List<String> members(Group group) {
        List<String> members = new ArrayList<String>();
        Enumeration<? extends Principal> e = group.members();
        while (e.hasMoreElements()) {
            members.add(e.nextElement().getName());
        }
        return members;
    }

    public interface JaasSecurityManagerMBean {
        void flushAuthenticationCache(String securityDomain, Principal user);
    }

    /** JBoss's security manager: keeps "domain/user" of each user it was asked to flush. */
    public static class JaasSecurityManager implements JaasSecurityManagerMBean {
        public final List<String> flushed = new ArrayList<String>();

        /**
         * Only records the call. JBoss's own manager removes the user's cached credentials for the
         * domain, so its next login is authenticated again.
         */
        public void flushAuthenticationCache(String securityDomain, Principal user) {
            flushed.add(securityDomain + "/" + user.getName());
        }
    }

    public interface CachingServiceMBean {
        void removeObject(Integer id, String[] classNames, Long version);
    }

    /** The framework's caching service: keeps "id [class names]" of each object it was asked to remove. */
    public static class CachingService implements CachingServiceMBean {
        public final List<String> removed = new ArrayList<String>();

        public void removeObject(Integer id, String[] classNames, Long version) {
            removed.add(id + " " + Arrays.toString(classNames));
        }
    }

    public interface LicenseManagerMBean {
        Object getModuleLicenseProperty(String moduleId, String property);
    }

    /** The licence service: holds no licence, so it always refuses. */
    public static class LicenseManager implements LicenseManagerMBean {
        public Object getModuleLicenseProperty(String moduleId, String property) {
            return null;
        }
    }
}
