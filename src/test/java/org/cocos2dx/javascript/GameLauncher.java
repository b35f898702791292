package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game with Robolectric as its host and prints the log: `mvn -q test -Dtest=GameLauncher`.
 * Not a test. The game's servers are the local GameServer. The system property
 * launch.intent.extras (a JSON object of string extras, e.g. a notification's) is delivered as a
 * new intent after the start.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = new GameServer();
        System.setProperty("wordplanet.server", server.start());
        try {
            Application app = RuntimeEnvironment.getApplication();
            ActivityController<AppActivity> controller =
                    Robolectric.buildActivity(AppActivity.class, new Intent(app, AppActivity.class)).setup();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Past the delayed start-up and the timers that follow it.
            runFor(looper, 35);

            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                System.out.println("GameLauncher: firing alarm set for " + alarm.getTriggerAtMs());
                if (alarm.operation != null) {
                    alarm.operation.send();
                }
                runFor(looper, 2);
            }

            String extras = System.getProperty("launch.intent.extras", "");
            if (!extras.isEmpty()) {
                Intent intent = new Intent(app, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                JSONObject json = new JSONObject(extras);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, json.getString(key));
                }
                controller.newIntent(intent);
                runFor(looper, 35);
            }

            controller.pause().stop().destroy();
            runFor(looper, 1);
        } finally {
            server.stop();
        }
    }

    /** Advances the main looper by the given seconds, leaving real time for network replies. */
    private static void runFor(ShadowLooper looper, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
