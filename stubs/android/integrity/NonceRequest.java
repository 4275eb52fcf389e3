// Stand-in for Play Integrity IntegrityTokenRequest: the nonce the token is asked for.
package integrity;

public final class NonceRequest {
    public final String nonce;

    public NonceRequest(String nonce) {
        this.nonce = nonce;
    }
}
