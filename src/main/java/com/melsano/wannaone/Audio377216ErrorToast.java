/*
 * Closes the owner's progress dialog and, when run, shows a long toast saying track info could not
 * be fetched.
 */
package com.melsano.wannaone;

import android.widget.Toast;

final class Audio377216ErrorToast implements Runnable
{
    final Audio377216 owner;
    Audio377216ErrorToast(Audio377216 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio377216.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
