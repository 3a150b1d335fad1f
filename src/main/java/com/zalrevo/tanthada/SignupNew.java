/*
 * Signs the user in with a Google account, or sends a user who is already signed in straight to
 * New_Dashboard. onCreate resets the shared flag, builds the sign-in client and asks Firebase
 * Dynamic Links whether a shared-song link opened the app. The success and failure listeners
 * forward signed-in users, carrying the link's "song" parameter when there is one. Users not yet
 * signed in tap the signup view to start Google sign-in. onActivityResult then passes the account
 * to handleSignInResult, which saves it and opens the dashboard with any remembered song.
 */
package com.zalrevo.tanthada;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.wang.avi.AVLoadingIndicatorView;

public class SignupNew extends Activity {

    private GoogleSignInClient signInClient;
    /**
     * "noimage" stays when the account has no photo, and "NaN" means no song link was seen.
     */
    String email="",photoUrl="noimage",displayName="",sharedSong="NaN";
    AppPreferences prefs;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * A null account only shows a toast and keeps this screen open; otherwise finish removes this
     * screen after the dashboard starts.
     */
    private void handleSignInResult(GoogleSignInAccount account) {
        if (account != null) {
            String userId = account.getId();
            email = account.getEmail();
            if (account.getPhotoUrl() != null) {
                photoUrl = "" + account.getPhotoUrl();
            }
            displayName = account.getDisplayName();

            prefs.saveLogin(userId,displayName,email,photoUrl);
            Intent intent = new Intent(getApplicationContext(), New_Dashboard.class);
            if(!sharedSong.equals("NaN"))
                intent.putExtra("song",sharedSong);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Failed Try Again !", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The spinner is hidden for every result, including cancelled sign-ins.
        loadingIndicator.setVisibility(View.GONE);
        loadingIndicator.hide();
        // Only request code 9001 with RESULT_OK counts; anything else, such as the user backing
        // out, shows "Cannot get in!".
        if (requestCode == 9001 && resultCode == RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                handleSignInResult(task.getResult(ApiException.class));
            } catch (ApiException e) {
                Toast.makeText(getApplicationContext(), "Try Again!", Toast.LENGTH_SHORT).show();

            }
        } else {
            Toast.makeText(getApplicationContext(), "Cannot get in!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        prefs=new AppPreferences(this);
        if(prefs.isLoggedIn()) {
            findViewById(R.id.abcd).setVisibility(View.GONE);
        }
        // Reset on every launch, so the flag is true only after this launch's link lookup has
        // found a link.
        prefs.setShared(false);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestId().build();
        signInClient = GoogleSignIn.getClient(SignupNew.this, gso);
        loadingIndicator=findViewById(R.id.avi);
        // a shared song link may have opened the app
        Task<PendingDynamicLinkData> task=FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());
        task.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData linkData) {
                if(linkData!=null)
                {
                   prefs.setShared(true);
                   // Stored so that a user who signs in after opening a link still reaches that
                   // song through handleSignInResult.
                   sharedSong=linkData.getLink().getQueryParameter("song");
                    // A user who is not signed in stays on this screen to use the signup button.
                    if(!prefs.isLoggedIn())
                        return;
                    Intent intent = new Intent(getApplicationContext(), New_Dashboard.class);
                    intent.putExtra("song",linkData.getLink().getQueryParameter("song"));
                    startActivity(intent);
                }
                else
                {
                    if(!prefs.isLoggedIn())
                        return;
                    Intent intent = new Intent(getApplicationContext(), New_Dashboard.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {


                // A failed link lookup is treated like no link: signed-in users go to the
                // dashboard, and others stay here.
                if(prefs.isLoggedIn())
                {

                    Intent intent = new Intent(getApplicationContext(), New_Dashboard.class);
                    startActivity(intent);
                   finish();
                }
            }
        });
        findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingIndicator.show();
                Intent signInIntent = signInClient.getSignInIntent();
                startActivityForResult(signInIntent, 9001);
            }
        });
    }
}
