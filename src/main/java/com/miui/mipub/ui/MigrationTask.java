/*
 * Prepares the message database in the background behind a progress dialog, then closes the
 * activity. Migration always runs. Block-status sync runs only when the network is up and the
 * stored flag asks for it. The result records whether the network was available.
 */
package com.miui.mipub.ui;

import android.os.AsyncTask;

import com.miui.mipub.util.NetworkUtils;

class MigrationTask extends AsyncTask<Void, Integer, Boolean> {
    final DbMigrationActivity activity;

    MigrationTask(DbMigrationActivity dbMigrationActivity) {
        this.activity = dbMigrationActivity;
    }

    protected Boolean doInBackground(Void... params) {
        this.activity.migrateIfNeeded();
        if (NetworkUtils.isNetworkAvailable(this.activity)) {
            if (DbMigrationActivity.needsBlockStatusSync(this.activity)) {
                this.activity.syncBlockStatus();
            }
            // The result is true when the network was up, even if no sync was needed; with no
            // network the sync is skipped and the result is false.
            return true;
        }
        return false;
    }

    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    protected void onPreExecute() {
        super.onPreExecute();
        this.activity.progressDialog.show();
    }

    protected void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);
        // The database is marked updated whatever the result. A false result stores the sync flag
        // as false, so a later launch can try again.
        DbMigrationActivity.setMessageDbUpdated(this.activity, true);
        DbMigrationActivity.setBlockStatusSync(this.activity, bool);
        this.activity.progressDialog.hide();
        // Both flags are written before the activity finishes.
        this.activity.finish();
    }
}
