package de.zaltevik.springframework.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;

/**
 * The tests' own UserContextInitializationService, standing for the one the application hands in.
 * It keeps the authentication it was called with and answers with the error key or failure that a
 * test sets.
 */
public class RecordingUserContextService implements UserContextInitializationService {
    /**
     * Null means success. A test sets it to make the call report that key.
     */
    public String errorKey = null;
    public RuntimeException failure = null;
    public Authentication initialized = null;

    /**
     * The authentication is stored before any failure is thrown, so tests can see the call
     * happened even when it fails.
     */
    public String initializeUserContext(HttpServletRequest req, Authentication authentication) {
        initialized = authentication;
        if (failure != null) {
            throw failure;
        }
        return errorKey;
    }

    /**
     * Reports a context once initialization was attempted, even if that attempt threw or returned
     * an error key.
     */
    public boolean existsCurrentUserContext(HttpServletRequest req) {
        return initialized != null;
    }
}
