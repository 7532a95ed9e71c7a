/*
 * Anonymous filter that builds a UsernamePasswordAuthenticationToken instead of the parent's
 * anonymous token. The token uses the configured principal and authorities, an empty credential
 * and web details. It then initializes the user context with that token. Because the
 * three-argument constructor marks the token as authenticated and it is not an
 * AnonymousAuthenticationToken, Spring Security treats the request like a regular login.
 */
package de.zaltevik.springframework.security.filters;

import de.zaltevik.springframework.security.UserContextInitializationService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

/**
 * Special purpose anonymous filter implementation which initializes the user context. This is
 * generally needed for those filter configurations where anonymous authentication is mandatory for the request to
 * progress and at the same time context initialization is mandatory.
 */
public class CommunityAuthenticationFilter extends AnonymousAuthenticationFilter {
    private static final Log LOG = LogFactory.getLog(CommunityAuthenticationFilter.class);
    /**
     * Not replaceable in this class. Each token's details therefore hold the remote address and
     * session id that WebAuthenticationDetailsSource reads from the request.
     */
    private AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> authenticationDetailsSource =
        new WebAuthenticationDetailsSource();

    private UserContextInitializationService userContextInitializationService;

    public CommunityAuthenticationFilter(String key, Object principal, List<GrantedAuthority> authorities) {
        super(key, principal, authorities);
    }

    public CommunityAuthenticationFilter(String key) {
        super(key);
    }

    @Override
    protected Authentication createAuthentication(HttpServletRequest request) {
        List<GrantedAuthority> authorities = getAuthorities();
        // The credential is "" because no password is involved. The authorities come straight from
        // the parent's configuration.
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(getPrincipal(), "",
                authorities);
        auth.setDetails(authenticationDetailsSource.buildDetails(request));

        if (LOG.isDebugEnabled()) {
            LOG.debug("Populated SecurityContextHolder with anonymous token: " + auth.toString());
        }

        // Must follow setDetails, so the service sees the complete token. Its error key is ignored
        // and exceptions propagate to the caller.
        userContextInitializationService.initializeUserContext(request, auth);

        return auth;
    }

    /**
     * Required before the first anonymous request, since createAuthentication dereferences it
     * unconditionally.
     */
    public void setUserContextInitializationService(UserContextInitializationService userContextInitializationService) {
        this.userContextInitializationService = userContextInitializationService;
    }
}
