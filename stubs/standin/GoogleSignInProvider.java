// A stand-in for Google's sign-in provider, which needs Google Play services and Google's servers.
// androidx.credentials creates it by reflection from the meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY of a service in the app's package info. It signs in
// one local account and makes an unsigned ID token from the request.
package standin;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class GoogleSignInProvider implements CredentialProvider {
    private static final String ACCOUNT = "user@localhost";

    public GoogleSignInProvider(Context context) {}

    /**
     * Always true here, whereas the Play services provider reports itself available only when
     * Google Play services is usable on the device.
     */
    @Override public boolean isAvailableOnDevice() { return true; }

    @Override public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption o : request.getCredentialOptions()) {
            if (!(o instanceof GetSignInWithGoogleOption)) continue;
            GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) o;
            GoogleIdTokenCredential credential;
            try {
                credential = new GoogleIdTokenCredential.Builder().setId(ACCOUNT)
                        .setDisplayName("Local User").setIdToken(idToken(google)).build();
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new NoCredentialException(e.getMessage())));
                return;
            }
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(
                new NoCredentialException("Only Sign in with Google is offered here")));
    }

    /** An unsigned JWT for the local account, addressed to the requested web client id. */
    private static String idToken(GetSignInWithGoogleOption o) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "local").put("aud", o.getServerClientId())
                .put("sub", ACCOUNT).put("email", ACCOUNT).put("nonce", o.getNonce())
                .put("jti", UUID.randomUUID().toString()).put("iat", now).put("exp", now + 3600);
        return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(
                new CreateCredentialUnsupportedException("Creating credentials is not offered here")));
    }

    @Override public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success at once and clears nothing, while the real provider signs the user out
        // of its stored sign-in state.
        executor.execute(() -> callback.onResult(null));
    }
}
