package com.tallysolutions.tallyauthenticationlibrary;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the sign-in library's login screen, which no registry serves. Started for result,
 * it signs in at once with a new session id and returns RESULT_OK.
 */
public class TallyLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_2.sessionId = UUID.randomUUID().toString();
        setResult(RESULT_OK);
        finish();
    }
}
