/*
 * Stand-in for Java 8's java.security.acl.Group, removed from the JDK in Java 14.
 * Compiled on its own into target/boot and appended to the boot class path of the
 * tests and the start, so that JBoss's security SPI and the module run on Java 17.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
