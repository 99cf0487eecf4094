// Stand-in for Firebase Authentication's FirebaseAuth, written for this project because
// com.google.firebase:firebase-auth is not served here. Not Google's code: only the members the app
// calls. Sign-in checks the code against the one PhoneAuthProvider "sent" (logged) for that session.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Succeeds when the credential's code is the one sent for its verification id. */
    public Task<Void> signInWithCredential(PhoneAuthCredential credential) {
        if (credential != null
                && PhoneAuthProvider.isCodeValid(credential.getVerificationId(), credential.getSmsCode())) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new FirebaseException(
                "The sms verification code used to create the phone auth credential is invalid."));
    }
}
