package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Context;

/**
 * The text shared when nothing is playing or selected: the app's name.
 */
final class ShareTextBuilder {

    private ShareTextBuilder() {
    }

    // The string resource of the default share text
    static int resolveDefault(final Context context) {
        return R.string.app_name;
    }

    static String buildText(final Context context, final int textResId) {
        return context.getString(textResId);
    }
}
