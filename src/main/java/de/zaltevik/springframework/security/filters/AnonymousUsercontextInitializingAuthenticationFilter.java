/*
 * Creates the anonymous token through the parent filter and then initializes the user context for
 * it. It also gives the request's session a short idle timeout, so anonymous visitors get their
 * context without keeping sessions alive long.
 */
package de.zaltevik.springframework.security.filters;

import de.zaltevik.springframework.security.UserContextInitializationService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

/**
 * This class needs to be used instead of standard anonymous authentication filter
 * whenever anonymous authentication would result in mandatory initialization of
 * user context.
 */
public class AnonymousUsercontextInitializingAuthenticationFilter extends AnonymousAuthenticationFilter {
    /**
     * Set through the setter only. createAuthentication uses it without a null check, so it must
     * be set before the first anonymous request.
     */
    private UserContextInitializationService userContextInitializationService;

    public AnonymousUsercontextInitializingAuthenticationFilter(String key, Object principal,
                                                                List<GrantedAuthority> authorities) {
        super(key, principal, authorities);
    }

    public AnonymousUsercontextInitializingAuthenticationFilter(String key) {
        super(key);
    }

    /**
     * @param userContextInitializationService The userContextInitializationService to
     * set
     */
    public void setUserContextInitializationService(UserContextInitializationService userContextInitializationService) {
        this.userContextInitializationService = userContextInitializationService;
    }

    @Override
    protected Authentication createAuthentication(HttpServletRequest request) {
        // The parent builds the usual anonymous token from its key, principal and authorities.
        // That token is passed to initialization as is.
        Authentication auth = super.createAuthentication(request);
        // The returned error key is not used here. A thrown exception propagates out of
        // createAuthentication.
        userContextInitializationService.initializeUserContext(request, auth);
        // getSession() creates a session when the request has none, so each anonymous request ends
        // up with one. Its idle timeout is 5 * 60 = 300 seconds, five minutes.
        HttpSession session = request.getSession();
        if (session != null) {
            session.setMaxInactiveInterval(5 * 60);
        }
        return auth;
    }
}
