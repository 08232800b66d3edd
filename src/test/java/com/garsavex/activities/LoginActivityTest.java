/*
 * Logs in and out through the login screen against the test server, and checks a wrong password.
 * openLogin starts the app, picks the login option and returns the login screen; FacebookLoginTest
 * uses it too. The first test prepares its account over HTTP. It then checks that the app's user
 * data, the user's favourites and the saved preferences follow the login, and that logging off
 * removes the user data.
 */
package com.garsavex.activities;

import static com.garsavex.api.ApiHost.click;
import static com.garsavex.api.ApiHost.http;
import static com.garsavex.api.ApiHost.ok;
import static com.garsavex.api.ApiHost.type;
import static com.garsavex.api.ApiHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.ApiHost;
import com.garsavex.models.userdata.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static LoginActivity openLogin() throws Exception {
        MainActivity main = ApiHost.start();
        ApiHost.option(main, R.string.login);
        return AppHost.next(LoginActivity.class, 30000);
    }

    @Test
    public void logInFromOptionsStoresTheUserThenLogOff() throws Exception {
        final String name = ApiHost.unique("lia");
        http("/en/signup?username=" + name + "&password=pw&email=" + name + "@example.org", null);
        // The first line of the login response is the session cookie, used to like a place as that
        // user.
        String cookie = http("/en/login?username=" + name + "&password=pw", null).split("\n")[0];
        // Liking on the server first lets the test see the app load the user's favourites at
        // login.
        http("/en/like_place?id=2001103&noget=1", cookie);

        final LoginActivity login = openLogin();
        type(login, R.id.LoginAndRegistration__LoginUserNameEditText, name);
        type(login, R.id.LoginAndRegistration__PWDEditText, "pw");
        click(login, R.id.LoginAndRegistration__LoginButton);
        ok("Welcome back, " + name + "!");
        // The logged-in view appears after the welcome dialog, so the test polls for it.
        until("the logged-in view", new ApiHost.Check() {
            public boolean ok() {
                return login.findViewById(R.id.LoginAndRegistration_LoggedInView).getVisibility() == View.VISIBLE;
            }
        });

        UserData user = DataController.getInstance().getUserData();
        assertEquals(ApiHost.server("SELECT id FROM users WHERE name = ?", name), String.valueOf(user.getId()));
        assertTrue(user.isFavoritePlace(2001103));
        assertEquals("pw", user.getPassword());
        // The credentials are kept under USERNAME and PASSWORD in the preferences named after
        // LoginActivity.
        SharedPreferences prefs = login.getSharedPreferences(LoginActivity.class.getName(), 0);
        assertEquals(name, prefs.getString("USERNAME", null));
        assertEquals("pw", prefs.getString("PASSWORD", null));

        click(login, R.id.LoginAndRegistration__LogoffButton);
        assertNull(DataController.getInstance().getUserData());
        assertEquals(View.VISIBLE, login.findViewById(R.id.LoginAndRegistration_LoggedOffView).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        LoginActivity login = openLogin();
        // A seeded user name with a wrong password, so the server answers with its own message.
        type(login, R.id.LoginAndRegistration__LoginUserNameEditText, "anna");
        type(login, R.id.LoginAndRegistration__PWDEditText, "not-her-password");
        click(login, R.id.LoginAndRegistration__LoginButton);
        ok("Wrong user name or password.");
        assertNull(DataController.getInstance().getUserData());
        assertEquals(View.VISIBLE, login.findViewById(R.id.LoginAndRegistration_LoggedOffView).getVisibility());
    }
}
