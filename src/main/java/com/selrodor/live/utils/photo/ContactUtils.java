/*
 * Opens a new email to the address through a mailto: intent, which only apps handling mailto
 * answer.
 */
package com.selrodor.live.utils.photo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ContactUtils {
    private ContactUtils() {
    }

    /**
     * Starts writing an email to the address.
     */
    public static void sendEmail(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        context.startActivity(intent);
    }
}
