package de.zaltevik.springframework.security.ldap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.util.Assert;

/**
 * This is an extension of the {@link DefaultLdapAuthoritiesPopulator} which is aware of user status attribute (like "employeeType") which give a
 * hint on which roles are to be allocated to user.
 */
public class UserStatusAwareAuthoritiesPopulator extends DefaultLdapAuthoritiesPopulator {
    /**
     * The default status attribute is "employeeType".
     */
    private String userStatusAttributeName = "employeeType";

    /**
     * Keys must equal the status value exactly, because HashMap lookup is case-sensitive. Values
     * are role names.
     */
    private Map<String, String> userStatusToGrantedRoleMapping = new HashMap<String, String>();

    /**
     * Constructor
     * @param contextSource The context source to be used
     * @param groupSearchBase The search base to be used for group searches
     */
    public UserStatusAwareAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase) {
        super(contextSource, groupSearchBase);
    }

    private static final Log LOG = LogFactory.getLog(UserStatusAwareAuthoritiesPopulator.class);

    /**
     * Adds at most one role, the one mapped to the user's status.
     */
    protected Set<GrantedAuthority> getAdditionalRoles(DirContextOperations user, String username) {
        Set<GrantedAuthority> grantedAuthorities = new HashSet<GrantedAuthority>();

        // Checks first whether the attribute exists. When it is absent, an empty set is returned.
        Object[] attrs = user.getObjectAttributes(userStatusAttributeName);
        if (attrs == null) {
            LOG.warn("Cannot read attribute [" + userStatusAttributeName + "] on user object " +
                    user.getNameInNamespace());
            return grantedAuthorities;
        }

        // Lists every value with its type, because only one of them is mapped below.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Attribute [" + userStatusAttributeName + "] has " + attrs.length + "values.");
            for (Object attributeValue : attrs) {
                LOG.debug("  Attribute value " + attributeValue.toString() +
                    " is of type " + attributeValue.getClass().getCanonicalName());
            }
        }

        try {
            // Reads a single value, so with several status values the others grant nothing. A
            // failure here is caught below.
            String userStatus = user.getStringAttribute(userStatusAttributeName);
            if (userStatus == null) {
                LOG.warn("Cannot read attribute [" + userStatusAttributeName + "] on user object " +
                            user.getNameInNamespace());
                return grantedAuthorities;
            }

            LOG.debug("Attribute [" + userStatusAttributeName + "]=" + userStatus);

            String roleForUserStatus = userStatusToGrantedRoleMapping.get(userStatus);
            // An unmapped status, or a status mapped to a blank role, adds no authority.
            if (StringUtils.isNotBlank(roleForUserStatus)) {
                GrantedAuthority role = new SimpleGrantedAuthority(roleForUserStatus);
                grantedAuthorities.add(role);
            }
        } catch (Exception e) {
            // Any failure is logged and whatever was collected so far is returned.
            LOG.error("Lookup for string attribute [" + userStatusAttributeName + "] failed on object " +
                    user.getNameInNamespace(), e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Additionally assigned roles: " + grantedAuthorities);
        }

        return grantedAuthorities;
    }

    /**
     * @return the userStatusAttributeName
     */
    public String getUserStatusAttributeName() {
        return userStatusAttributeName;
    }

    /**
     * Sets attribute which is supposed to contain user status (like "employeeType") which give a hint on which roles
     * are to be allocated to user.
     *
     * @param userStatusAttributeName the userStatusAttributeName to set
     */
    public void setUserStatusAttributeName(String userStatusAttributeName) {
        Assert.notNull(userStatusAttributeName, "userStatusAttributeName must not be null");
        this.userStatusAttributeName = userStatusAttributeName;
    }

    /**
     * Get user status to granted role mapping.
     *
     * @return the userStatusToGrantedRoleMapping
     */
    public Map<String, String> getUserStatusToGrantedRoleMapping() {
        // Returns the stored map itself, so a caller's changes affect later lookups.
        return userStatusToGrantedRoleMapping;
    }

    /**
     * Set user status to granted role mapping.
     *
     * @param userStatusToGrantedRoleMapping the userStatusToGrantedRoleMapping to set
     */
    public void setUserStatusToGrantedRoleMapping(Map<String, String> userStatusToGrantedRoleMapping) {
        Assert.notNull(userStatusToGrantedRoleMapping, "userStatusToGrantedRoleMapping must not be null");
        // The map is stored as given, without a copy.
        this.userStatusToGrantedRoleMapping = userStatusToGrantedRoleMapping;
    }
}
