/*
 * Runs the Facebook sign-in from the login screen against the test server reached through ApiHost,
 * with Session.setTestUser choosing which Facebook account the sign-in returns. Session's static
 * state is reset around each test: before it, the lifecycle callbacks left by earlier screens are
 * removed by reflection; after it, the test user and active session are cleared. With no test user
 * the sign-in is refused. An id the server already knows logs in and reaches the follow-friends
 * screen, and a new id leads to registration. Assertions compare the app's DataController user
 * with rows in the server's database.
 */
package com.garsavex.activities;

import static com.garsavex.activities.LoginActivityTest.openLogin;
import static com.garsavex.api.ApiHost.click;
import static com.garsavex.api.ApiHost.http;
import static com.garsavex.api.ApiHost.ok;
import static com.garsavex.api.ApiHost.server;
import static com.garsavex.api.ApiHost.string;
import static com.garsavex.api.ApiHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.ApiHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /**
     * True while any ProgressDialog is still showing; used to check that an error leaves no wait
     * dialog open.
     */
    private static boolean waiting() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Screens of earlier tests are never paused, so their status callbacks would still listen. */
    @Before
    public void forgetEarlierScreens() throws Exception {
        // The field is private and static, hence setAccessible and get(null). Clearing the set
        // keeps screens built in earlier tests from reacting to this test's session changes.
        Field callbacks = Session.class.getDeclaredField("sLifecycleCallbacks");
        callbacks.setAccessible(true);
        ((Set<?>) callbacks.get(null)).clear();
    }

    @After
    public void signOutOfFacebook() {
        // Clearing both leaves the next test without a Facebook account or an open session.
        Session.setTestUser(null, null);
        Session.setActiveSession(null);
    }

    @Test
    public void refusedSignInShowsAnErrorAndClosesTheWaitDialog() throws Exception {
        LoginActivity login = openLogin();
        // Two attempts, so that a refusal must also leave the button working a second time.
        for (int attempt = 0; attempt < 2; attempt++) {
            click(login, R.id.LoginAndRegistration__FacebookLoginButton);
            // With no test user the sign-in fails, and the generic error dialog must be confirmed.
            ok(string(R.string.common_error));
            assertFalse(waiting());
        }
        assertEquals(null, DataController.getInstance().getUserData());
    }

    @Test
    public void knownFacebookUserLogsInAndFollowsNewFriends() throws Exception {
        String name = ApiHost.unique("fbk");
        // A nanoTime-based id, so no account from an earlier run shares it.
        String fbId = String.valueOf(System.nanoTime());
        // Registers the account on the server directly, linked to fbId, so the app's sign-in finds
        // a known user.
        http("/facebookuser_register?username=" + name + "&password=pw&email=" + name + "@example.org&fb_uid=" + fbId, null);
        String id = server("SELECT id FROM users WHERE name = ?", name);
        Session.setTestUser(new GraphUser(fbId, "Kim", "Known", name + "@example.org"), "token-" + fbId);

        LoginActivity login = openLogin();
        click(login, R.id.LoginAndRegistration__FacebookLoginButton);
        FacebookFollowFriendsActivity friends = AppHost.next(FacebookFollowFriendsActivity.class, 30000);
        assertEquals(id, String.valueOf(DataController.getInstance().getUserData().getId()));
        assertEquals(name, DataController.getInstance().getUserData().getName());
        // At least two friends are offered to follow.
        assertTrue(((ListView) friends.findViewById(R.id.FacebookFollowFriends__ListView)).getAdapter().getCount() >= 2);

        click(friends, R.id.FacebookFollowFriends__DoneButton);
        AppHost.next(MainActivity.class, 30000);
        // The follows are sent after the screen closes, so the server is polled until users 1 and
        // 2 are both followed.
        ApiHost.until("anna and ben followed", () ->
                "2".equals(server("SELECT COUNT(*) FROM follows WHERE user_id = ? AND followed_id IN (1, 2)", id)));
    }

    @Test
    public void unknownFacebookUserRegisters() throws Exception {
        String name = ApiHost.unique("fbn");
        String fbId = String.valueOf(System.nanoTime());
        // No server account has this id, so the sign-in must lead to registration.
        Session.setTestUser(new GraphUser(fbId, "Nora", "New", name + "@example.org"), "token-" + fbId);

        LoginActivity login = openLogin();
        click(login, R.id.LoginAndRegistration__FacebookLoginButton);
        FacebookRegistrationActivity registration = AppHost.next(FacebookRegistrationActivity.class, 30000);
        // The full name field is prefilled from the Facebook first and last names.
        assertEquals("Nora New", ((TextView) registration.findViewById(R.id.FacebookRegistration__Fullname)).getText().toString());
        // Replaced with a unique name, so the server lookups below find this user by name.
        type(registration, R.id.FacebookRegistration__Fullname, name);
        type(registration, R.id.FacebookRegistration__Password, "pw");
        type(registration, R.id.FacebookRegistration__ConfirmPassword, "pw");
        ((CheckBox) registration.findViewById(R.id.FacebookRegistration__TACCheckBox)).setChecked(true);
        click(registration, R.id.FacebookRegistration__ConfirmRegistrationButton);
        // Registration ends by finishing the screen; only then are the server's stored values
        // checked.
        ApiHost.until("the registration screen closed", registration::isFinishing);
        assertEquals(fbId, server("SELECT facebook_id FROM users WHERE name = ?", name));
        assertEquals(name, DataController.getInstance().getUserData().getName());
        assertEquals(server("SELECT id FROM users WHERE name = ?", name), String.valueOf(DataController.getInstance().getUserData().getId()));
    }
}
