/*
 * Checks in the background whether a host answers within four seconds and writes the result to the
 * shared Util.isPingWorking flag. The static checkInProgress flag allows only one check at a time:
 * a task started while another is running skips the network call, returns false and leaves the
 * shared flag unchanged.
 */
package in.mellavo;

import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;

class CheckHostAvailability extends AsyncTask<String, Void, Boolean> {

    private boolean continueWithCheck = true;
    private static boolean checkInProgress = false;

    @Override
    protected Boolean doInBackground(String... params) {
        if(!continueWithCheck) return false;

        String host = params[0];
        try {
            Util.isPingWorking = InetAddress.getByName(host).isReachable(4000);
        } catch (Exception e) {
            Util.isPingWorking = false;
            Log.i("WordPlanet", "Exception in online status");
        }
        return Util.isPingWorking;
    }

    @Override
    protected void onPreExecute() {
        if(checkInProgress) {
            continueWithCheck = false;
        }
        checkInProgress = true;
    }

    @Override
    protected void onPostExecute(Boolean isReachable) {
        // Only the task that actually ran the check releases the flag
        if (continueWithCheck) {
            checkInProgress = false;
        }
    }
}
