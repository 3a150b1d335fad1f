/*
 * Robolectric tests of the SignupNew screen: what it shows and forwards when launched signed out
 * or signed in, the Google sign-in round trip, and a shared song link carried through sign-in into
 * New_Dashboard. Each test starts the activity through launch and reads what the activity started
 * from its Robolectric shadow. It answers the sign-in request with receiveResult, using intents
 * that sharedLink and account fill with the extras Play services would supply. Stored songs and
 * the signed-in state come from Host's put, song, signIn and prefs.
 */
package com.zalrevo.tanthada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends Host {

    /**
     * setup() takes the activity through create, start, resume and visible, and Host's run(500)
     * follows before the activity is returned, so every check sees the activity after both.
     */
    private static SignupNew launch(Intent intent) {
        SignupNew activity = Robolectric.buildActivity(SignupNew.class, intent).setup().get();
        run(500);
        return activity;
    }

    /** The launch intent as Play services hands it in when a shared link opened the app. */
    private static Intent sharedLink(String songId) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The second URL is the deep link, and its song parameter names the song: sharedLink("s9")
        // yields ...share?song=s9, and the tests expect s9 back as the song extra of the forwarded
        // intent.
        DynamicLinkData data = new DynamicLinkData("https://tanthada.page.link/x",
                "https://example.com/share?song=" + songId, 0, 0L, null, null);
        // The link data is written as a parcelable extra under the key that the Dynamic Links
        // library reads from a launch intent, so the link arrives inside the activity's own launch
        // intent.
        SafeParcelableSerializer.serializeToIntentExtra(data, intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    /** The result that Play services returns from its sign-in screen. */
    private static Intent account() throws Exception {
        // The displayName, email and photoUrl given here are the values that
        // signInSavesTheAccountAndOpensTheDashboard later expects prefs to hold.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"u1\",\"email\":\"ann@example.com\","
                + "\"displayName\":\"Ann Lee\",\"photoUrl\":\"https://example.com/ann.png\",\"expirationTime\":\"9999999999\","
                + "\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        // The account rides under googleSignInAccount with no status extra, whereas the failing
        // case in the second test sends only a googleSignInStatus extra.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /**
     * getComponent() is null for an implicit intent, so this throws NullPointerException unless
     * the activity started an explicit class.
     */
    private static Class<?> started(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void startMakesTheChannelAndForwardsOnlySignedInUsers() throws Exception {
        // The channel is read before any activity is built, so it must already exist from
        // application start. If it is missing, channel is null and the next line throws
        // NullPointerException rather than failing an assertion.
        NotificationChannel channel = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("seishakNotificationchannel");
        assertNull(channel.getSound());

        SignupNew activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signup).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // After signIn(), a fresh launch must hide abcd, forward to New_Dashboard and finish
        // itself instead of staying on the sign-up screen.
        signIn();
        activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.GONE, activity.findViewById(R.id.abcd).getVisibility());
        assertEquals(New_Dashboard.class, started(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInSavesTheAccountAndOpensTheDashboard() throws Exception {
        SignupNew activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.signup).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avi).getVisibility());
        // The request code 9001 must match, because receiveResult below routes each result back by
        // passing this same intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        assertEquals(SignInHubActivity.class, started(request.intent));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cannot get in!", ShadowToast.getTextOfLatestToast());
        // RESULT_OK alone is not success: with only an INTERNAL_ERROR status and no account the
        // screen shows "Try Again!", and neither failure may mark the user logged in.
        Intent error = new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.INTERNAL_ERROR));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, error);
        assertEquals("Try Again!", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().isLoggedIn());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, account());
        assertTrue(prefs().isLoggedIn());
        assertEquals("Ann Lee", prefs().getUserName());
        assertEquals("ann@example.com", prefs().getUserGmail());
        assertEquals("https://example.com/ann.png", prefs().getUserImage());
        assertEquals(New_Dashboard.class, started(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedSongLinkOpensTheSongInTheDashboard() throws Exception {
        put("Seishak_Audio/s9", song("Shared Song", "Bo", audio(3), 9));

        // Signed out, the link alone forwards nothing, yet after sign-in the forwarded intent
        // still carries s9, so the song id must outlive the sign-in round trip.
        SignupNew signedOut = launch(sharedLink("s9"));
        assertNull(shadowOf(signedOut).getNextStartedActivity());
        signedOut.findViewById(R.id.signup).performClick();
        Intent signInIntent = shadowOf(signedOut).getNextStartedActivityForResult().intent;
        shadowOf(signedOut).receiveResult(signInIntent, Activity.RESULT_OK, account());
        assertEquals("s9", shadowOf(signedOut).getNextStartedActivity().getStringExtra("song"));

        SignupNew signedIn = launch(sharedLink("s9"));
        Intent dashboardIntent = shadowOf(signedIn).getNextStartedActivity();
        assertEquals(New_Dashboard.class, started(dashboardIntent));
        assertEquals("s9", dashboardIntent.getStringExtra("song"));

        // The forwarded intent is replayed into a real New_Dashboard. After run(1500), its
        // playlist must hold only the song stored at Seishak_Audio/s9, with that song's title on
        // screen.
        New_Dashboard dashboard = Robolectric.buildActivity(New_Dashboard.class, dashboardIntent).setup().get();
        run(1500);
        assertEquals(1, dashboard.playlist.size());
        assertEquals("Shared Song", ((TextView) dashboard.findViewById(R.id.song_title)).getText().toString());
    }
}
