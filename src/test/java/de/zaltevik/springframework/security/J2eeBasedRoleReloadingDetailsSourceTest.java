/*
 * Checks that the details source asks its mappable-roles retriever again on every buildDetails
 * call instead of keeping the roles it saw once. Request roles are kept only if mappable and then
 * carry the ROLE_ prefix, so adding a role to the backing set between two calls must change the
 * second result.
 */
package de.zaltevik.springframework.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.authority.AuthorityUtils;

class J2eeBasedRoleReloadingDetailsSourceTest {

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    @Test
    void mappableRolesAreAskedForOnEveryRequest() {
        final Set<String> mappableRoles = set("admin", "user");
        J2eeBasedRoleReloadingDetailsSource source = new J2eeBasedRoleReloadingDetailsSource();
        // The retriever hands out a new set each time, as one that reads its roles anew would.
        source.setMappableRolesRetriever(() -> new HashSet<String>(mappableRoles));
        source.afterPropertiesSet();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addUserRole("admin");
        request.addUserRole("auditor");

        // The request holds admin and auditor, but only admin is mappable, so auditor is dropped
        // the first time.
        assertEquals(set("ROLE_admin"),
            AuthorityUtils.authorityListToSet(source.buildDetails(request).getGrantedAuthorities()));

        // Each retriever call copies this set, so the change is seen only if the source calls the
        // retriever again.
        mappableRoles.add("auditor");
        assertEquals(set("ROLE_admin", "ROLE_auditor"),
            AuthorityUtils.authorityListToSet(source.buildDetails(request).getGrantedAuthorities()));
    }
}
