/*
 * Checks the forgot-password screen reached from the login option. An address with no account is
 * refused and the screen stays open; a seeded account's address is then accepted and the screen
 * closes. Each answer is a dialog that the test confirms with ok().
 */
package com.garsavex.activities;

import static com.garsavex.api.ApiHost.click;
import static com.garsavex.api.ApiHost.ok;
import static com.garsavex.api.ApiHost.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsavex.AppHost;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.ApiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Test
    public void knownAddressIsAcceptedUnknownRefused() throws Exception {
        MainActivity main = ApiHost.start();
        ApiHost.option(main, R.string.login);
        LoginActivity login = AppHost.next(LoginActivity.class, 30000);
        click(login, R.id.LoginAndRegistration__ForgetPassword);
        ForgotPasswordActivity forgot = AppHost.next(ForgotPasswordActivity.class, 30000);

        // nanoTime makes this an address that no account has.
        type(forgot, R.id.ForgotPassword__EmailEdit, "nobody-" + System.nanoTime() + "@example.org");
        click(forgot, R.id.ForgotPassword__SendButton);
        ok("No account is registered for this e-mail address.");
        assertFalse(forgot.isFinishing());

        // Typed into the same screen, which shows that a refusal leaves it usable for a retry.
        type(forgot, R.id.ForgotPassword__EmailEdit, "carla@example.org");
        click(forgot, R.id.ForgotPassword__SendButton);
        ok("We have sent instructions for a new password to carla@example.org.");
        assertTrue(forgot.isFinishing());
    }
}
