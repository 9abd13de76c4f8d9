/*
 * When run, closes the owner's progress dialog and shows a long toast saying track info could not
 * be fetched.
 */
package com.melsano.wannaone;

import android.widget.Toast;

final class Audio391447ErrorToast implements Runnable
{
    final Audio391447 owner;
    Audio391447ErrorToast(Audio391447 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);//progress
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
