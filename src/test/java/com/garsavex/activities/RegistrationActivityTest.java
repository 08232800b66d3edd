/*
 * Tests registration against the ApiHost server. open() starts the main screen, chooses the login
 * option and presses register, keeping the login screen. fill() writes all four fields, sets the
 * terms box and confirms. One test registers a fresh name, checks the server's users table, then
 * logs in. The other sends four flawed forms and expects each to be refused before any user row
 * exists.
 */
package com.garsavex.activities;

import static com.garsavex.api.ApiHost.click;
import static com.garsavex.api.ApiHost.ok;
import static com.garsavex.api.ApiHost.string;
import static com.garsavex.api.ApiHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.ApiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    /**
     * Set by open() and used again after registration finishes, to log in on the screen that
     * opened registration.
     */
    private LoginActivity login;

    private RegistrationActivity open() throws Exception {
        MainActivity main = ApiHost.start();
        ApiHost.option(main, R.string.login);
        login = AppHost.next(LoginActivity.class, 30000);
        click(login, R.id.LoginAndRegistration__RegisterButton);
        return AppHost.next(RegistrationActivity.class, 30000);
    }

    /**
     * Every field is overwritten on each call, so repeated calls on one form each test a single
     * flaw.
     */
    private static void fill(RegistrationActivity r, String name, String mail, String pwd, String confirm, boolean terms) {
        type(r, R.id.Registration__UserNameEditText, name);
        type(r, R.id.Registration__UserEmailEditText, mail);
        type(r, R.id.Registration__PasswordEditText, pwd);
        type(r, R.id.Registration__PasswordConfirmEditText, confirm);
        ((CheckBox) r.findViewById(R.id.Registration__TACCheckBox)).setChecked(terms);
        click(r, R.id.Registration__ConfirmRegistrationButton);
    }

    @Test
    public void registerThenLogInWithTheNewAccount() throws Exception {
        // The same generated name goes into the form and into the server queries below.
        String name = ApiHost.unique("reg");
        RegistrationActivity registration = open();
        fill(registration, name, name + "@example.org", "secret1", "secret1", true);
        ok("Welcome, " + name + "! You can log in now.");
        assertTrue(registration.isFinishing());
        // The server query returns the email stored for that name, proving the account reached the
        // server.
        assertEquals(name + "@example.org", ApiHost.server("SELECT email FROM users WHERE name = ?", name));

        type(login, R.id.LoginAndRegistration__LoginUserNameEditText, name);
        type(login, R.id.LoginAndRegistration__PWDEditText, "secret1");
        click(login, R.id.LoginAndRegistration__LoginButton);
        ok("Welcome back, " + name + "!");
        // After login the controller's user data must carry the new name.
        assertEquals(name, DataController.getInstance().getUserData().getName());
    }

    @Test
    public void incompleteOrWrongDetailsAreRefusedBeforeSending() throws Exception {
        String name = ApiHost.unique("bad");
        RegistrationActivity r = open();
        // In order: empty email, passwords that differ, an address with no @, and terms left
        // unchecked, each matched to its message.
        fill(r, name, "", "secret1", "secret1", true);
        ok(string(R.string.registration__fill_in_all_required_fields));
        fill(r, name, name + "@example.org", "secret1", "secret2", true);
        ok(string(R.string.registration__passwords_do_not_match));
        fill(r, name, "no-address", "secret1", "secret1", true);
        ok(string(R.string.common_email_address_invalid));
        fill(r, name, name + "@example.org", "secret1", "secret1", false);
        ok(string(R.string.registration__register_accept_terms));
        assertFalse(r.isFinishing());
        // No user row exists for the name, so none of the four forms reached the server.
        assertNull(ApiHost.server("SELECT id FROM users WHERE name = ?", name));
    }
}
