// Stand-in for Firebase Authentication's PhoneAuthProvider, written for this project
// (firebase-auth is not served here). Not Google's code. No SMS is sent: verifyPhoneNumber makes a
// random six-digit code, writes it to the log (tag "PhoneAuth") and keeps it under a new
// verification id; lastCodeFor(number) lets a test or a person read it like the SMS.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {
    private static final Map<String, String> CODE_BY_VERIFICATION_ID = new ConcurrentHashMap<>();
    private static final Map<String, String> LAST_CODE_BY_NUMBER = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private PhoneAuthProvider() {
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String phoneNumber = options.phoneNumber;
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        String verificationId = UUID.randomUUID().toString();
        CODE_BY_VERIFICATION_ID.put(verificationId, code);
        LAST_CODE_BY_NUMBER.put(phoneNumber, code);
        Log.i("PhoneAuth", "SMS to " + phoneNumber + ": your verification code is " + code);
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        new Handler(Looper.getMainLooper()).post(
                () -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The last code "sent" to this number (as given to setPhoneNumber), or null if none. */
    public static String lastCodeFor(String phoneNumber) {
        return phoneNumber == null ? null : LAST_CODE_BY_NUMBER.get(phoneNumber);
    }

    static boolean isCodeValid(String verificationId, String smsCode) {
        return verificationId != null && smsCode != null
                && smsCode.equals(CODE_BY_VERIFICATION_ID.get(verificationId));
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential);

        public abstract void onVerificationFailed(FirebaseException e);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
