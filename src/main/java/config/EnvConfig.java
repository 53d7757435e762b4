/*
 * Plain holder of six string settings, each with a getter and setter and no checks. Every field
 * starts null and stays null until its setter runs, so a reader gets null for any key that was
 * never set.
 */
package config;

/**
 * The values that AppConfig reads from the assets file env (KEY=value lines).
 */
public class EnvConfig {

    private String clientId;
    private String serviceUrl;
    private String authUrl;
    /**
     * Debug and sandbox are kept as raw text, not as booleans, so callers must interpret the
     * string themselves.
     */
    private String debug;
    private String sandbox;
    private String referral;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public String getSandbox() {
        return sandbox;
    }

    public void setSandbox(String sandbox) {
        this.sandbox = sandbox;
    }

    public String getReferral() {
        return referral;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }
}
