/*
 * Checks that addGoogleSignIn on the singleton fills its private mGoogleSignInClient field, which
 * the test reads by reflection.
 */
package com.tm.mms.TeleMessageClientApp.google_sign_in;

import static org.junit.Assert.assertNotNull;

import com.tm.mms.TeleMessageClientApp.AppTest;

import org.junit.Test;

import java.lang.reflect.Field;

public class SignWithGoogleAccountTest extends AppTest {

    @Test
    public void theHelperBuildsItsSignInClientForTheEmail() throws Exception {
        SignWithGoogleAccount.INSTANCE.addGoogleSignIn(app);
        Field client = SignWithGoogleAccount.class.getDeclaredField("mGoogleSignInClient");
        client.setAccessible(true);
        assertNotNull(client.get(SignWithGoogleAccount.INSTANCE));
    }
}
