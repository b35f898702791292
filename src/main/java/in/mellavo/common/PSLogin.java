/*
 * Starts one of two Google sign-in flows from a stored activity and handles the result that
 * activity receives. init must run first, because both flows and the Firebase completion listener
 * use that activity. Each flow launches its sign-in intent with its own request code, and
 * handleSignInResult uses that code to pick the matching handler. The plain Google flow asks for
 * an ID token and the email and only logs the account. The Play Games flow asks for a server auth
 * code and trades it for a Firebase sign-in.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;

import in.mellavo.GameSpecific;

public class PSLogin {
    private static Activity activity;

    /**
     * The two request codes must stay distinct, because they are the only thing handleSignInResult
     * uses to tell the flows apart.
     */
    private static final int GOOGLE_SIGN_IN = 10001;
    private static final int GOOGLE_PLAY_GAMES_SIGN_IN  = 10002;

    public static void init(Activity _activity){
        activity = _activity;
    }

    public static void signInWithGoogle() {
        // DEFAULT_SIGN_IN with requestIdToken and requestEmail makes the returned account carry an
        // ID token for the client id from GameSpecific, plus the user's email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GameSpecific.getGoogleSignInClient())
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    public static void signInWithPlayGames() {
        Log.d("WordPlanet", "signinwithgooglePlaygames");
        // The games sign-in asks for a server auth code instead of an ID token;
        // firebaseAuthWithPlayGames later needs exactly that code to build its credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(GameSpecific.getGoogleSignInClient())
                .build();

        GoogleSignInClient mGoogleSignInClient =  GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        activity.startActivityForResult(signInIntent, GOOGLE_PLAY_GAMES_SIGN_IN);
    }

    /**
     * Meant to receive the results delivered to the activity. It returns false for any request
     * code other than the two above, so the caller can handle those itself. Otherwise it returns
     * whether that flow's handler judged the sign-in a success.
     */
    public static boolean handleSignInResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case GOOGLE_SIGN_IN:
                return handleGmailSignInResult(requestCode, resultCode, data);
            case  GOOGLE_PLAY_GAMES_SIGN_IN:
                return handlePlayGamesSignInResult(requestCode, resultCode, data);
        }

        return false;
    }

    private static boolean handleGmailSignInResult(int requestCode, int resultCode, Intent data) {
        // getResult(ApiException.class) rethrows a failed or cancelled sign-in as ApiException,
        // which lands in the catch and returns false. A success only logs the email, name and
        // photo.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String gmuid = account.getEmail();
            String name = account.getDisplayName();
            Uri photoUri = account.getPhotoUrl();

            Log.i("WordPlanet", "Google login results: - " + gmuid + " - " + name  + " - "+ String.valueOf(photoUri));
            return true;
        } catch (ApiException e) {
            Log.w("WordPlanet", "Google sign in failed" + e.getStatusCode() + " - " + e.getMessage(), e);
            return false;
        }

    }

    private static boolean handlePlayGamesSignInResult(int requestCode, int resultCode, Intent data) {

        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        // On success the account goes on to Firebase, but true is returned at once, before the
        // Firebase sign-in completes, so true means only that the games sign-in itself succeeded.
        if (result.isSuccess()) {
            // The signed in account is stored in the result.
            Log.d("WordPlanet", "result success google play games sign in ");
            GoogleSignInAccount account = result.getSignInAccount();
            firebaseAuthWithPlayGames(account);
            return true;
        } else {
            Log.d("WordPlanet", "result fail google play games sign in ");
            String message = result.getStatus().getStatusMessage();
            if(message == null || message.isEmpty()) {

            }
            return false;
        }

    }

    public static void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        Log.d("WordPlanet", "firebaseAuthWithPlayGames:" + acct.getId());

        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The credential is built from the server auth code requested in signInWithPlayGames. The
        // listener is tied to the stored activity, and either outcome is only logged.
        AuthCredential credential = PlayGamesAuthProvider.getCredential(acct.getServerAuthCode());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("WordPlanet", "signInWithCredential:success");
                            mAuth.getCurrentUser();
                        } else {
                            Log.w("WordPlanet", "signInWithCredential:failure", task.getException());
                        }

                    }
                });
    }
}
