package de.zaltevik.springframework.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.authority.mapping.MappableAttributesRetriever;
import org.springframework.security.web.authentication.preauth.j2ee.J2eeBasedPreAuthenticatedWebAuthenticationDetailsSource;

/**
 * Details source that asks the configured {@link MappableAttributesRetriever} for the
 * mappable roles each time the roles of a user are determined, instead of using only
 * the role list known when the bean was initialized.
 * All mappable roles for which {@link HttpServletRequest#isUserInRole(String)} returns
 * true are taken as the user's j2ee roles.
 */
public class J2eeBasedRoleReloadingDetailsSource extends  
        J2eeBasedPreAuthenticatedWebAuthenticationDetailsSource
{
    /**
     * Kept here so the retriever can be asked again on every role check. It is set only through
     * setMappableRolesRetriever.
     */
    protected MappableAttributesRetriever mappableAttributesRetriever;
    /**
     * Gets the list of mappable roles the user of the request is in.
     */
    protected Collection<String> getUserRoles( HttpServletRequest request )
    {
        final ArrayList<String> j2eeUserRolesList = new ArrayList<String>();

        // The mappable roles are fetched again on each call, so changes in the retriever take
        // effect without reinitializing the bean.
        for ( String role: getMappableRoles() )
        {
            if ( request.isUserInRole( role ) )
                j2eeUserRolesList.add( role );
        }
        // The list is empty when the user is in none of the mappable roles.
        return j2eeUserRolesList;
    }
    
    
    /**
     * allows specifying a {@link MappableAttributesRetriever} as source of information
     * about available mappable roles. The retriever is kept and asked again
     * whenever the roles of a user are determined.
     * @param aJ2eeMappableRolesRetriever The
     * new mappableRolesRetriever
     */
    @Override
    public void setMappableRolesRetriever( 
            MappableAttributesRetriever aJ2eeMappableRolesRetriever )
    {
        this.mappableAttributesRetriever = aJ2eeMappableRolesRetriever;
        // The retriever is still handed to the superclass, so the parent's own configuration sees
        // it too.
        super.setMappableRolesRetriever(aJ2eeMappableRolesRetriever);
    }
    
    
    /**
     * returns the set of roles that are allowed to be checked against from 
     * the {@link HttpServletRequest}, as delivered by the configured
     * {@link MappableAttributesRetriever}.
     * @return the mappable roles
     */
    protected Set<String> getMappableRoles()
    {
        // Nothing is cached. The retriever must be set before the first request reaches
        // getUserRoles.
        return mappableAttributesRetriever.getMappableAttributes();
    }
}
