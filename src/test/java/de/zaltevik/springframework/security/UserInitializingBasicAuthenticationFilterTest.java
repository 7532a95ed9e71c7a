/*
 * Sends Basic-authenticated requests through UserInitializingBasicAuthenticationFilter with an
 * authentication manager that accepts any credentials. A successful login must hand the
 * authenticated token to the user-context service. The request must reach the rest of the chain
 * every time, whether the service is missing, returns an error key or throws. Unlike the
 * form-login handler, the filter redirects nowhere.
 */
package de.zaltevik.springframework.security;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

class UserInitializingBasicAuthenticationFilterTest {
    private final RecordingUserContextService service = new RecordingUserContextService();
    /**
     * The manager returns an authenticated token with the request's principal, no credentials and
     * no authorities.
     */
    private final UserInitializingBasicAuthenticationFilter filter = new UserInitializingBasicAuthenticationFilter(
        authentication -> UsernamePasswordAuthenticationToken.authenticated(
            authentication.getPrincipal(), null, AuthorityUtils.NO_AUTHORITIES));

    /**
     * Sends a request with a Basic header through the filter and returns the chain it went on to.
     */
    private MockFilterChain sendBasicRequest() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The header carries "Basic " followed by the Base64 of "anna:secret", so the principal
        // becomes "anna".
        request.addHeader("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("anna:secret".getBytes(StandardCharsets.UTF_8)));
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        // Clearing the context lets the next call in the same test start without an
        // authentication, so the user is authenticated again.
        SecurityContextHolder.clearContext();
        return chain;
    }

    @Test
    void basicLoginInitializesUserContext() throws Exception {
        filter.setUserContextInitializationService(service);
        MockFilterChain chain = sendBasicRequest();

        Authentication authentication = service.initialized;
        assertTrue(authentication.isAuthenticated());
        assertEquals("anna", authentication.getName());
        // A non-null request on the chain shows the filter passed the request on.
        assertNotNull(chain.getRequest());
    }

    @Test
    void failuresAreOnlyLoggedAndTheChainGoesOn() throws Exception {
        // No service configured.
        assertNotNull(sendBasicRequest().getRequest());

        filter.setUserContextInitializationService(service);
        service.errorKey = "NO_PROFILE";
        assertNotNull(sendBasicRequest().getRequest());

        // The error key stays set, but the thrown failure takes over because the service checks it
        // first.
        service.failure = new IllegalStateException("schema missing");
        assertNotNull(sendBasicRequest().getRequest());
    }
}
