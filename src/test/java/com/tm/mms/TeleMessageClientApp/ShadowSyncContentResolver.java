/*
 * Supplies `ContentResolver.isSyncPending` in tests, derived from the per-account, per-authority
 * Status that `ShadowContentResolver` records.
 */
package com.tm.mms.TeleMessageClientApp;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Test-only: Robolectric's ContentResolver keeps each account's sync state but does not answer
 * isSyncPending; this answers it from that state (a requested sync that is not running).
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        // With no Status recorded, no sync was ever requested, so the answer is false. For
        // example, syncRequests 1 with no active sync gives true, and the same state while
        // `isSyncActive` is true gives false.
        return status != null && status.syncRequests > 0 && !isSyncActive(account, authority);
    }
}
