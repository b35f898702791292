/*
 * Queues intents as background work under one fixed job id and keeps the latest caller's context
 * in a static field; the handler does nothing with the intent it receives.
 */
package in.mellavo;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class AlarmIntentService extends JobIntentService {

    private static final int JOB_ID = 1000;
    static Context context;
    public static void enqueueWork(Context context, Intent work) {
        AlarmIntentService.context = context;
        enqueueWork(context, AlarmIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
    }
}
