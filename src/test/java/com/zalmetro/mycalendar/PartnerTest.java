/*
 * Follows the partner invite from a signed-out state through sign-in to sharing a link. It first
 * waits for a server accepting connections on local port 443, and it borrows signIn and newEmail
 * from AccountTest.
 */
package com.zalmetro.mycalendar;

import static com.zalmetro.mycalendar.AccountTest.*;
import static com.zalmetro.mycalendar.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The partner page. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {
    @Test
    public void signedOutItLeadsToSignInThenSharesAnInviteLink() throws Exception {
        backend();
        MainActivity a = welcomed();
        tap(a, "Invite my partner");
        tap(a, "Sign in");
        signIn(a, newEmail(), true);
        tap(a, "Create invite link");
        // settle waits out the progress dialog while the invite is created in the background.
        settle();
        // The started activity carries the send intent inside EXTRA_INTENT, and its text must end
        // with an invite code of eight word characters.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("Follow my CyclePetal calendar: https://backend\\.example/invite/\\w{8}"));
    }
}
