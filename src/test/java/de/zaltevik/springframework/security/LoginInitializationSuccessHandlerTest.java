/*
 * Drives LoginInitializationSuccessHandler through a real UsernamePasswordAuthenticationFilter
 * whose authentication manager accepts any credentials, so the handler is called just as a form
 * login would call it. The recording service stands in for user-context setup. Tests vary its
 * error key or thrown failure, then check where the response redirects and whether the shared
 * session was invalidated. The context holder is cleared after each test because a successful
 * login leaves its authentication there.
 */
package de.zaltevik.springframework.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;

/**
 * The handler behind a form login filter, as a Spring Security application sets it up.
 */
class LoginInitializationSuccessHandlerTest {
    private final RecordingUserContextService service = new RecordingUserContextService();
    private final LoginInitializationSuccessHandler handler = new LoginInitializationSuccessHandler();
    /**
     * One session is shared by the saved request and the login request so the handler can find
     * what was saved before login.
     */
    private final MockHttpSession session = new MockHttpSession();
    private final MockHttpServletResponse response = new MockHttpServletResponse();

    @BeforeEach
    void setUp() {
        // The login page is the base of every error redirect, for example
        // "/login.jsp?errorKey=NO_PROFILE".
        handler.setLoginPage("/login.jsp");
        handler.setUserContextInitializationService(service);
    }

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    /**
     * The filter handles only a POST to /login with the username and password parameters it
     * expects by default, so method, servlet path and parameter names must match, or the handler
     * is never reached.
     */
    private void login() throws Exception {
        UsernamePasswordAuthenticationFilter filter = new UsernamePasswordAuthenticationFilter(
            authentication -> UsernamePasswordAuthenticationToken.authenticated(
                authentication.getPrincipal(), null, AuthorityUtils.NO_AUTHORITIES));
        filter.setAuthenticationSuccessHandler(handler);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        request.setServletPath("/login");
        request.setSession(session);
        request.setParameter("username", "anna");
        request.setParameter("password", "secret");
        filter.doFilter(request, response, new MockFilterChain());
    }

    @Test
    void loginInitializesUserContextAndGoesOnToSavedRequest() throws Exception {
        MockHttpServletRequest saved = new MockHttpServletRequest("GET", "/orders");
        saved.setSession(session);
        new HttpSessionRequestCache().saveRequest(saved, new MockHttpServletResponse());

        login();

        assertEquals("anna", service.initialized.getName());
        assertEquals("http://localhost/orders", response.getRedirectedUrl());
    }

    @Test
    void errorKeySendsUserBackToLoginPageLoggedOut() throws Exception {
        service.errorKey = "NO_PROFILE";
        login();
        assertEquals("/login.jsp?errorKey=NO_PROFILE", response.getRedirectedUrl());
        // Besides redirecting, the handler logs the user out, which here shows as the invalidated
        // session.
        assertTrue(session.isInvalid());
    }

    @Test
    void runtimeFailureSendsUserBackWithFixedKey() throws Exception {
        // The exception's message plays no part: any runtime failure leads to the same fixed key.
        service.failure = new IllegalStateException("schema missing");
        login();
        assertEquals("/login.jsp?errorKey=LOGIN_DB_SCHEMA_NOT_AVAILABLE", response.getRedirectedUrl());
        assertTrue(session.isInvalid());
    }

    @Test
    void emptyKeyCountsAsSuccess() throws Exception {
        // An empty key counts as no error. With nothing saved in the session, the redirect goes to
        // "/".
        service.errorKey = "";
        login();
        assertEquals("/", response.getRedirectedUrl());
    }

    @Test
    void noRedirectWhenNotNeeded() throws Exception {
        // Initialization still runs, but the handler leaves the response without a redirect.
        handler.setNeedsRedirectOnAuthenticationSuccess(false);
        login();
        assertEquals("anna", service.initialized.getName());
        assertNull(response.getRedirectedUrl());
    }
}
