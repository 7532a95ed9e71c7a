/*
 * Initializes the application's user context after a request passes HTTP Basic authentication. The
 * parent filter authenticates the header and then calls onSuccessfulAuthentication, which hands
 * the request and result to the configured UserContextInitializationService. Every failure here is
 * only logged: a missing service, a thrown RuntimeException or a non-empty error key. The method
 * returns normally and does not write to the response.
 */
package de.zaltevik.springframework.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class UserInitializingBasicAuthenticationFilter extends BasicAuthenticationFilter {
    private static final Log LOG = LogFactory.getLog(LoginInitializationSuccessHandler.class);
    private UserContextInitializationService userContextInitializationService = null;

    public UserInitializingBasicAuthenticationFilter(AuthenticationManager authenticationManager,
                                               AuthenticationEntryPoint authenticationEntryPoint) {
        super(authenticationManager, authenticationEntryPoint);
    }

    public UserInitializingBasicAuthenticationFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }

    protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                              Authentication authResult) throws IOException {
        LOG.debug("Authentication successful (Basic Authentication).");
        if (authResult != null) {
            // The service is optional at construction time, so a missing setter call shows up here
            // as a logged error on each successful login rather than a startup failure.
            if (userContextInitializationService == null) {
                LOG.error("UserContextInitializationService is not configured.");
                return;
            }

            String errorMessageKey = null;

            // A RuntimeException is caught and logged, so it never escapes the filter.
            // errorMessageKey then keeps its initial null.
            try {
                errorMessageKey = userContextInitializationService.initializeUserContext(request, authResult);
            } catch (RuntimeException e) {
                LOG.error("Data source is not available", e);
            }

            // As in the service contract, null or "" counts as success. A key such as "X" is
            // logged as a failure.
            if ((errorMessageKey != null) && (errorMessageKey.length() > 0)) {
                LOG.error("UserContext initialization failed (Key: " + errorMessageKey + ")");
                return;
            }
            else
                LOG.debug("Successfully authenticated and initialized UserContext (Basic Authentication).");
        }
    }

    /**
     * @param userContextInitializationService the userContextInitializationService to set
     */
    public void setUserContextInitializationService(UserContextInitializationService userContextInitializationService) {
        this.userContextInitializationService = userContextInitializationService;
    }
}
