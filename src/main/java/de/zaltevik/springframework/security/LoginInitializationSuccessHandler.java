package de.zaltevik.springframework.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Service;

/**
 * This class is a wrapper around
 * SavedRequestAwareAuthenticationSuccessHandler (the spring authentication process handler) which
 * intermediately executes the {@link UserContextInitializationService}. This handler redirects the user
 * to the login page with an error key in the case that the user context could not be initialized.
 */
@Service
public class LoginInitializationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {
    private static final Log LOG = LogFactory.getLog(LoginInitializationSuccessHandler.class);

    private String loginPage = null;
    private UserContextInitializationService userContextInitializationService = null;
    /**
     * Defaults to true, which keeps the parent's usual redirect after login.
     */
    private boolean needsRedirectOnAuthenticationSuccess = true;

    /**
     * Delegates to SavedRequestAwareAuthenticationSuccessHandler and initializes user context before.
     *
     * @see org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler#onAuthenticationSuccess(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse, org.springframework.security.core.Authentication)
     */
    @Override
    public void onAuthenticationSuccess(
            HttpServletRequest req, HttpServletResponse resp, Authentication authentication)
            throws ServletException, IOException {
        // With a null authentication, context initialization is skipped and the default handling
        // runs.
        if (authentication != null) {
            String errorMessageKey = null;

            try {
                // A null or empty result means success. Any other string is an error key shown on
                // the login page.
                errorMessageKey = userContextInitializationService.initializeUserContext(req, authentication);
            } catch (RuntimeException e) {
                // Every runtime failure during initialization is reported to the user as the same
                // fixed key.
                LOG.error("Data source is not available", e);
                redirectWith("LOGIN_DB_SCHEMA_NOT_AVAILABLE", req, resp);
                // Returning here keeps the parent from writing a second redirect on the same
                // response.
                return;
            }
            if ((errorMessageKey != null) && (errorMessageKey.length() > 0)) {
                redirectWith(errorMessageKey, req, resp);
                return;
            }
        }

        // Reached only when there is no authentication or initialization succeeded.
        super.onAuthenticationSuccess(req, resp, authentication);
    }

    public boolean existsCurrentUserContext(HttpServletRequest req) {
        return userContextInitializationService.existsCurrentUserContext(req);
    }

    private void redirectWith(String errorMessageKey, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException {
        // The key is appended as is, so keys must be URL-safe. Example: loginPage "/login.jsp" and
        // key "X" give "/login.jsp?errorKey=X".
        String location = loginPage + "?errorKey=" + errorMessageKey;

        try {
            // The session holding the just-authenticated login is discarded before redirecting, so
            // a user without an initialized context stays logged out.
            req.getSession().invalidate();

            getRedirectStrategy().sendRedirect(req, resp, location);
        } catch (IOException e) {
            // Wrapped because this method declares only ServletException.
            throw new ServletException("Login failed, but could not redirect to error page", e);
        }
    }

    /**
     * Redirects on behalf of the last saved request only if needsRedirectOnAuthenticationSuccess is set.
     */
    @Override
    protected void handle(
            HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        // When false, no redirect is written here and the response is left to the rest of the
        // processing.
        if (isNeedsRedirectOnAuthenticationSuccess()) {
            super.handle(request, response, authentication);
        }
    }

    /**
     * @param loginPage the loginPage to set
     */
    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage;
    }

    /**
     * @return the loginPage
     */
    protected String getLoginPage() {
        return loginPage;
    }

    /**
     * @return the needsRedirectOnAuthenticationSuccess
     */
    protected boolean isNeedsRedirectOnAuthenticationSuccess() {
        return needsRedirectOnAuthenticationSuccess;
    }

    /**
     * @param userContextInitializationService the userContextInitializationService to set
     */
    public void setUserContextInitializationService(UserContextInitializationService userContextInitializationService) {
        this.userContextInitializationService = userContextInitializationService;
    }

    /**
     * @param needsRedirectOnAuthenticationSuccess the needsRedirectOnAuthenticationSuccess to set
     */
    public void setNeedsRedirectOnAuthenticationSuccess(boolean needsRedirectOnAuthenticationSuccess) {
        this.needsRedirectOnAuthenticationSuccess = needsRedirectOnAuthenticationSuccess;
    }
}
