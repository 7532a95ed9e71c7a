package de.zaltevik.springframework.security.ldap;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.util.Assert;

/**
 * This class is an extended version of the {@link DefaultLdapAuthoritiesPopulator}, that loads an attribute of the
 * user, instead of locating groups, that a user have.
 *
 * For example, a user has an attribute called "memberOf" that holds the distinguished names of groups. This means,
 * that there is no group membership lookup necessary, instead they are available in the user object.
 */
public class AuthoritiesFromUsersPopulator extends DefaultLdapAuthoritiesPopulator {
    private static final Log LOG = LogFactory.getLog(AuthoritiesFromUsersPopulator.class);
    /**
     * The default attribute is "memberOf". Each of its values is expected to be a full group DN.
     */
    private String userIsMemberOfAttributeName = "memberOf";

    /**
     * Constructor for group search scenarios.
     *
     * @param contextSource supplies the contexts used to search for user roles.
     * @param groupSearchBase if this is an empty string the search will be performed from the root DN of the context factory.
     */
    public AuthoritiesFromUsersPopulator(ContextSource contextSource, String groupSearchBase) {
        // Group search in the parent still runs. This class only adds the roles read from the user
        // entry.
        super(contextSource, groupSearchBase);
    }

    /**
     * Load additional authorities from the configured user attribute (default "memberOf"). The values are full
     * distinguished names, and the groupRoleAttribute part of them is extracted for building role names.
     *
     * @param user the user object read from LDAP
     * @param username the username portion of the DN
     * @return authorities
     */
    protected Set<GrantedAuthority> getAdditionalRoles(DirContextOperations user, String username) {
        // A set, so two DNs with the same short name yield one authority.
        Set<GrantedAuthority> authorities = new HashSet<GrantedAuthority>();

        String[] userRoles = user.getStringAttributes(userIsMemberOfAttributeName);

        // A missing attribute gives an empty set rather than an error, so login continues with the
        // other roles.
        if (userRoles == null) {
            LOG.warn("The attribute " + userIsMemberOfAttributeName +
                " is not defined for user object! Cannot obtain role information.");
            return authorities;
        }

        for (String role : userRoles) {
            String shortRoleName = extractRoleNameFromDn(role);
            // Values that do not match are skipped. The warning is logged in
            // extractRoleNameFromDn.
            if (shortRoleName != null) {
                authorities.add(new SimpleGrantedAuthority(shortRoleName));
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Roles read from user object in attribute '" + userIsMemberOfAttributeName + "': " + authorities);
        }

        return authorities;
    }

    /**
     * Extract the group role name from a full qualified reference. The returned role name is used in spring security
     * to check privileges with.
     *
     * @param role the full qualifier as returned from LDAP
     * @return the group name within the DN, extracted via groupRoleAttribute property. Returns
     * <code>null</code>if no match against groupRoleAttribute is possible.
     */
    protected String extractRoleNameFromDn(String role) {
        // The name is taken lazily up to the first comma not preceded by a backslash, and the
        // whole DN must match, case-insensitively. "CN=Admins,ou=Groups,dc=x" gives "Admins".
        // "cn=A\, B,ou=G" gives "A\, B" with the backslash kept. A DN without any comma, or one
        // that does not start with groupRoleAttribute, gives null.
        // groupRoleAttribute (set on the parent, default "cn") is placed into the expression unescaped.
        String roleNameRegex = "^" + getGroupRoleAttribute() + "=(.+?)(?<!\\\\),.*";
        Pattern roleNamePattern = Pattern.compile(roleNameRegex, Pattern.CASE_INSENSITIVE);

        Matcher matcher = roleNamePattern.matcher(role);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        else {
            LOG.warn("Cannot extract role name from full qualifier " + role +
                ". Maybe groupRoleAttribute is not set correctly?");
            return null;
        }
    }

    /**
     * Get attribute which is supposed to contain access group membership data.
     *
     * @return the userIsMemberOfAttribute
     */
    protected String getUserIsMemberOfAttribute() {
        return userIsMemberOfAttributeName;
    }

    /**
     * Sets attribute which is supposed to contain access group membership data.
     *
     * @param userIsMemberOfAttribute the attribute to set
     */
    public void setUserIsMemberOfAttribute(String userIsMemberOfAttribute) {
        // Null is rejected. An empty string is accepted.
        Assert.notNull(userIsMemberOfAttribute, "userIsMemberOfAttribute must not be null");
        this.userIsMemberOfAttributeName = userIsMemberOfAttribute;
    }
}
