/*
 * Checks that the launcher intent resolved from the app's package targets Activity_login. It then
 * starts the activity from that intent and checks that the mobile and password fields and the
 * login and create-account buttons are present.
 */
package com.example.gazirbag;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LauncherTest extends AppTestBase {
    @Test
    public void launcherShowsTheLoginForm() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Activity_login.class.getName(), launch.getComponent().getClassName());
        // Starting from the launch intent itself matches how the device opens the app.
        Activity_login login = start(Activity_login.class, launch);
        assertTrue(login.findViewById(R.id.lmobil) instanceof EditText);
        assertTrue(login.findViewById(R.id.lpass) instanceof EditText);
        assertTrue(login.findViewById(R.id.loginButton).isShown());
        assertTrue(login.findViewById(R.id.creatacc).isShown());
    }
}
