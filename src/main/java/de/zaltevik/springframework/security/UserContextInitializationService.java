package de.zaltevik.springframework.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;

/**
 * Interface for implementing a service to
 * initialize a user context when a user successfully authenticates at the application.
 *
 */
public interface UserContextInitializationService {

    /**
     * Initializes the user context of the application for the authenticating user.
     *
     * @param req the http servlet request
     * @param authentication the authentication
     * @return a key for an error message code for a failure (null or an empty string on success)
     * @throws RuntimeException
     */
    public String initializeUserContext(HttpServletRequest req, Authentication authentication)
        throws RuntimeException;

    /**
     * Returns whether a current user context exists for the request.
     * @param req the http servlet request
     * @return true if a current user context exists
     */
    public boolean existsCurrentUserContext(HttpServletRequest req);
}
