package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import java.util.ArrayList;

/**
 * The Google account service's answer to the sign-in intent, which a test plays: the result Intent
 * that carries the signed-in account (built through the account's package-private constructor).
 */
public final class SignInAnswer {

    private SignInAnswer() {}

    public static Intent account(String idToken) {
        GoogleSignInAccount account = new GoogleSignInAccount(3, "1001", idToken, "ada@example.org", "Ada", null,
            null, Long.MAX_VALUE / 1000L, "1001", new ArrayList<>(), "Ada", "Lovelace");
        return new Intent().putExtra("googleSignInAccount", account);
    }
}
