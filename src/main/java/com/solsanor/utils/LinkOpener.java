/*
 * Records a tracking event with link and title via FirebaseHelper and opens nothing; a null link
 * is ignored.
 */
package com.solsanor.utils;

import android.content.Context;

import com.garvodex.base.utils.FirebaseHelper;

public abstract class LinkOpener {

    public static void openLink(Context context, String link, String title) {
        if (link != null) {
            FirebaseHelper firebaseHelper = new FirebaseHelper();
            firebaseHelper.trackEvent(context, link, title);
        }
    }

}
