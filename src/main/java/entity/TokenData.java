/*
 * Carries the six strings of one sign-in. Every field starts as an empty string, so an unset token
 * reads as "" rather than null, though a setter can still store null.
 */
package entity;

/**
 * The tokens of one sign-in, as VerifieActivity keeps them in helper.TokenStore.
 */
public class TokenData {
    private String accessToken = "";
    private String refreshToken = "";
    private String scope = "";
    private String encryptKey = "";
    private String requestId = "";
    /**
     * TokenStore.save and load map the other five fields onto the user row but not this one, so
     * verifieId comes back "" after a save and load.
     */
    private String verifieId = "";

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public String getEncryptKey() { return encryptKey; }
    public void setEncryptKey(String encryptKey) { this.encryptKey = encryptKey; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getVerifieId() { return verifieId; }
    public void setVerifieId(String verifieId) { this.verifieId = verifieId; }
}
