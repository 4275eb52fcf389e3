// Stand-in for Play Integrity IntegrityManagerFactory's component: provides the integrity API.
package integrity;

import android.content.Context;

import java.util.function.Supplier;

public final class NonceClient {
    public final Supplier<NonceApi> apiProvider;

    public NonceClient(Context context) {
        NonceApi api = new NonceApi();
        this.apiProvider = () -> api;
    }
}
