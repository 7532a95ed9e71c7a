/*
 * Checks the anonymous and community filters against an empty mock request and the recording
 * service. The anonymous filter must put an anonymous token in the security context, pass that
 * same token to the service and give the session a 300-second inactivity limit. It must do nothing
 * when an authentication is already present. The community filter must instead set an
 * authenticated username-password token built from its constructor's principal and authorities,
 * with web details from the request, and hand it to the service. The context holder is cleared
 * after each test because the filters write to it.
 */
package de.zaltevik.springframework.security.filters;

import static org.junit.jupiter.api.Assertions.*;

import de.zaltevik.springframework.security.RecordingUserContextService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * The two filters that stand in for Spring's anonymous authentication filter.
 */
class AnonymousAuthenticationFiltersTest {
    private final RecordingUserContextService service = new RecordingUserContextService();
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh request
     * with no session.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest();

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    private AnonymousUsercontextInitializingAuthenticationFilter anonymousFilter() {
        AnonymousUsercontextInitializingAuthenticationFilter filter =
            new AnonymousUsercontextInitializingAuthenticationFilter("key");
        filter.setUserContextInitializationService(service);
        return filter;
    }

    @Test
    void anonymousRequestGetsTokenUserContextAndShortSession() throws Exception {
        anonymousFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The trust resolver counts the token as anonymous, so the filter put an anonymous token
        // in the context.
        assertTrue(new AuthenticationTrustResolverImpl().isAnonymous(authentication));
        // The service must get the very token that was placed in the context, not a copy.
        assertSame(authentication, service.initialized);
        // The inactivity interval is in seconds, so 300 means five minutes.
        assertEquals(300, request.getSession().getMaxInactiveInterval());
    }

    @Test
    void authenticatedRequestIsLeftAlone() throws Exception {
        // An authenticated token already in the context makes the filter see a logged-in user.
        SecurityContextHolder.getContext().setAuthentication(
            UsernamePasswordAuthenticationToken.authenticated("anna", null, AuthorityUtils.NO_AUTHORITIES));

        anonymousFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

        assertNull(service.initialized);
        // getSession(false) returns null, which shows no session was created, unlike in the
        // anonymous case.
        assertNull(request.getSession(false));
    }

    @Test
    void communityRequestGetsAuthenticatedTokenWithGivenPrincipalAndUserContext() throws Exception {
        List<GrantedAuthority> authorities = AuthorityUtils.createAuthorityList("ROLE_COMMUNITY");
        CommunityAuthenticationFilter filter = new CommunityAuthenticationFilter("key", "community", authorities);
        filter.setUserContextInitializationService(service);

        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        assertTrue(authentication instanceof UsernamePasswordAuthenticationToken);
        assertTrue(authentication.isAuthenticated());
        // The token is authenticated but not anonymous, so the trust resolver treats it like a
        // real login.
        assertFalse(new AuthenticationTrustResolverImpl().isAnonymous(authentication));
        assertEquals("community", authentication.getPrincipal());
        // getAuthorities returns a Collection. Copying it into a list allows an equality check
        // that also compares order.
        assertEquals(authorities, new ArrayList<GrantedAuthority>(authentication.getAuthorities()));
        // The details must come from this request, so the remote address matches the mock
        // request's default.
        assertEquals(request.getRemoteAddr(),
            ((WebAuthenticationDetails) authentication.getDetails()).getRemoteAddress());
        assertSame(authentication, service.initialized);
    }
}
