/*
 * Each login binds as uid={0},ou=people with the password "secret" and collects the names of the
 * authorities granted, which the tests compare as sets. The group search under "ou=groups"
 * supplies ROLE_STAFF to the users found there. AuthoritiesFromUsersPopulator adds names taken
 * from the user's memberOf DNs whose first part uses the group role attribute.
 * UserStatusAwareAuthoritiesPopulator adds the role mapped from a status value. The directory is
 * started once for the class and shut down after all tests.
 */
package de.zaltevik.springframework.security.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Both populators in an LdapAuthenticationProvider with a BindAuthenticator, against an in-memory
 * directory on the loopback address that stands in for the real LDAP server.
 */
class LdapAuthoritiesPopulatorsTest {
    private static InMemoryDirectoryServer server;
    private static DefaultSpringSecurityContextSource contextSource;

    @BeforeAll
    static void startDirectory() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Port 0 lets the listener pick a free port, which is read back with getListenPort when
        // the URL is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null));
        // memberOf is not in the default schema, so the entries are not checked against one.
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        // The LDIF comes from the test classpath, and the true flag clears any existing entries
        // before import.
        server.importFromLDIF(true, new File(LdapAuthoritiesPopulatorsTest.class.getResource("/users.ldif").toURI()));
        server.startListening();
        // Putting the base DN in the URL makes DNs such as "ou=groups" relative to
        // dc=example,dc=org.
        contextSource = new DefaultSpringSecurityContextSource(
            "ldap://" + loopback.getHostAddress() + ":" + server.getListenPort() + "/dc=example,dc=org");
        // The context source is built outside a Spring container, so it must be initialized by
        // hand before use.
        contextSource.afterPropertiesSet();
    }

    @AfterAll
    static void stopDirectory() {
        server.shutDown(true);
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    /**
     * Logs the user in with the password from the LDIF and returns the names of the authorities granted.
     */
    private static Set<String> login(LdapAuthoritiesPopulator populator, String username) {
        BindAuthenticator authenticator = new BindAuthenticator(contextSource);
        // {0} is replaced by the username, so anna binds as uid=anna,ou=people under the base DN.
        authenticator.setUserDnPatterns(new String[] { "uid={0},ou=people" });
        return AuthorityUtils.authorityListToSet(new LdapAuthenticationProvider(authenticator, populator)
            .authenticate(new UsernamePasswordAuthenticationToken(username, "secret")).getAuthorities());
    }

    @Test
    void memberOfDnsGiveRolesBesideGroupSearchRoles() {
        // "ou=Nope,..." does not start with cn and is skipped; the escaped comma stays in the name.
        assertEquals(set("ROLE_STAFF", "Admins", "A\\, B"),
            login(new AuthoritiesFromUsersPopulator(contextSource, "ou=groups"), "anna"));
    }

    @Test
    void userWithoutMemberOfKeepsGroupSearchRoles() {
        // Bob gets no names from memberOf, so only the group-search role remains.
        assertEquals(set("ROLE_STAFF"), login(new AuthoritiesFromUsersPopulator(contextSource, "ou=groups"), "bob"));
    }

    @Test
    void memberOfDnsUseTheGroupRoleAttributeSet() {
        AuthoritiesFromUsersPopulator populator = new AuthoritiesFromUsersPopulator(contextSource, "ou=groups");
        // With "ou" as the attribute, only DNs that start with ou give names: "Nope" is now taken
        // and the cn-based "Admins" is skipped.
        populator.setGroupRoleAttribute("ou");
        Set<String> roles = login(populator, "anna");
        assertTrue(roles.contains("Nope"));
        assertFalse(roles.contains("Admins"));
    }

    private static UserStatusAwareAuthoritiesPopulator statusPopulator() {
        UserStatusAwareAuthoritiesPopulator populator = new UserStatusAwareAuthoritiesPopulator(contextSource, "ou=groups");
        HashMap<String, String> mapping = new HashMap<String, String>();
        // Only the status "intern" is mapped, to ROLE_INTERN.
        mapping.put("intern", "ROLE_INTERN");
        populator.setUserStatusToGrantedRoleMapping(mapping);
        return populator;
    }

    @Test
    void mappedStatusGivesItsRole() {
        assertEquals(set("ROLE_STAFF", "ROLE_INTERN"), login(statusPopulator(), "anna"));
    }

    @Test
    void unmappedBlankMappedOrMissingStatusGivesNoRole() {
        UserStatusAwareAuthoritiesPopulator populator = statusPopulator();
        assertEquals(set("ROLE_STAFF"), login(populator, "bob"));
        // Carl is not in the staff group, and his status adds nothing, so the set is empty.
        assertEquals(set(), login(populator, "carl"));
        // The added mapping gives "guest" only a blank role, which must add nothing, so bob's
        // result is the same as before.
        populator.getUserStatusToGrantedRoleMapping().put("guest", " ");
        assertEquals(set("ROLE_STAFF"), login(populator, "bob"));
    }
}
