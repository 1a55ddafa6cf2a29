/*
 * Prepares a token provider once per cloud project number, caches it in tokenProvider and reuses
 * it for later requests. The cache is dropped when setCloudProjectNumber gets a different number
 * or a token request fails, so the next requestToken prepares again. Each outcome reaches the
 * callback once, sorted by deliverError.
 */
package app.verdict;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

/**
 * Gets Play Integrity (Standard API) tokens bound to a request hash. Play Integrity's own
 * refusals (no Play Store, no Play services, ...) arrive as ApiException through onError.
 */
public class LawfulnessTokenHelper {

    public interface TokenCallback {
        void onToken(String token);

        void onError(Exception e);

        void onFailure(Exception e);
    }

    private final StandardIntegrityManager integrityManager;
    private long cloudProjectNumber;
    private StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider;

    LawfulnessTokenHelper(Context context) {
        integrityManager = IntegrityManagerFactory.createStandard(context.getApplicationContext());
    }

    /**
     * Applying the same number again keeps the prepared provider; start and
     * applyLawfulnessSettings may both pass it.
     */
    void setCloudProjectNumber(long cloudProjectNumber) {
        if (cloudProjectNumber != this.cloudProjectNumber)
            tokenProvider = null;
        this.cloudProjectNumber = cloudProjectNumber;
    }

    public void requestToken(String requestHash, TokenCallback callback) {
        // A number of 0 or less fails at once through onFailure, without contacting Play
        // Integrity.
        if (cloudProjectNumber <= 0) {
            callback.onFailure(new IllegalStateException("No cloud project number in the lawfulness settings."));
        } else if (tokenProvider == null) {
            // First request, or first after a reset: the provider is prepared, cached, and then
            // used for this same request.
            integrityManager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                            .setCloudProjectNumber(cloudProjectNumber)
                            .build())
                    .addOnSuccessListener(provider -> {
                        tokenProvider = provider;
                        request(requestHash, callback);
                    })
                    .addOnFailureListener(e -> deliverError(e, callback));
        } else {
            request(requestHash, callback);
        }
    }

    private void request(String requestHash, TokenCallback callback) {
        tokenProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(requestHash)
                        .build())
                .addOnSuccessListener(token -> callback.onToken(token.token()))
                .addOnFailureListener(e -> {
                    // An expired or broken provider is prepared again on the next request.
                    tokenProvider = null;
                    deliverError(e, callback);
                });
    }

    private static void deliverError(Exception e, TokenCallback callback) {
        // Play Integrity's own ApiException goes to onError; anything else goes to onFailure.
        if (e instanceof ApiException)
            callback.onError(e);
        else
            callback.onFailure(e);
    }
}
