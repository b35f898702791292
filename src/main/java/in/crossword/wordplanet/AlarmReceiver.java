/*
 * Receives scheduled alarm broadcasts, picks the local notification that fits the player's saved
 * state and posts it. onReceive opens Cocos local storage, loads the Game, Quests, Flags and Track
 * singletons, reads an integer "type" from the JSON in the "info" extra, and hands the alarm to
 * one handle* method only between 07:00 and 22:59 and while puzzles remain, unless test mode is
 * on. Each handler fills a NotificationParams and a GenericImageNotificationParams, sets the
 * static notifType and calls sendNotif. sendNotif applies the app-open, daily-cap, running-event
 * and priority filters, builds a plain, image or expandable notification, posts it under its tag
 * with id 10009 and records the counters. After dispatch, onReceive saves and syncs tracking, and
 * exitApp ends the process two minutes later unless the app has come to the foreground.
 */
package in.crossword.wordplanet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import in.mellavo.Constants;
import in.mellavo.Event;
import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.MachineLearningData;
import in.mellavo.Util;
import in.mellavo.common.Analytics;
import in.mellavo.common.Friends;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.pspn.Quests;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * The instance fields are filled by onReceive. Every handler and builder reads context, game,
 * quests or flags, so none of them can run before onReceive has set those fields.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * These values appear only inside the NO-NOTIF log lines. There they name the reason an alarm
     * produced nothing; the tracking calls pass their own lowercase reason strings instead.
     */
    public enum ERRORS { SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY, L_0, L_NO_MATCH, L_SENT_RECENTLY, NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE }

    private Game game = null;
    private Quests quests = null;
    private Track track = null;
    private Flags flags = null;
    /**
     * The alarm kind parsed from the broadcast's JSON. It stays 0 until onReceive parses it, and
     * each handler receives it again as a parameter.
     */
    private int type = 0;
    /**
     * Set by onReceive only after Cocos storage init has succeeded. Every builder uses it for
     * resources, layouts, assets and preferences.
     */
    private Context context = null;
    /**
     * Gates logCrashlyticsException. onReceive sets it to true at its very start, so exceptions
     * from later steps are forwarded.
     */
    private boolean isCrashlyticsInitSuccessful = false;

    // ################### Constants Start ###################

    private static final int NOTIF_ORDINARY = 0;
    /**
     * The NOTIF_* codes are the notification kinds stored in notifType. setNotifTriggered, the
     * running-event filter in sendNotif and getNotif's invite-friends branch branch on them, and
     * the value is also written to the click-tracking log.
     */
    private static final int NOTIF_PUZZLE_PREVIEW = 1;
    private static final int NOTIF_DAILY_BONUS = 2;
    private static final int NOTIF_INVITE_FRIENDS = 3;
    private static final int NOTIF_SPINNER = 4;
    private static final int NOTIF_HINT = 5;
    private static final int NOTIF_COMPASS_HINT = 6;
    private static final int NOTIF_BONUS_WORDS = 7;
    private static final int NOTIF_BONUS_WORDS_FULL = 8;

    /**
     * Kind 18 is out of sequence with the others. It is the only non-event kind that sendNotif
     * lets through while the player is ranked in a running event.
     */
    private static final int NOTIF_DAILY_BONUS_CALENDAR = 18;

    private static final int NOTIF_DAILY_QUEST = 9;
    private static final int NOTIF_DAILY_CHALLENGE =10;
    private static final int NOTIF_DAILY_CHALLENGE_EXPIRY = 11;

    /**
     * Kinds 12 to 17 are the event kinds. Together with 18, they form the allow-list that
     * sendNotif checks while the player is in a running event's leaderboard.
     */
    private static final int NOTIF_EVENT_PODIUM = 12;
    private static final int NOTIF_EVENT_CLOSE_PODIUM = 13;
    private static final int NOTIF_EVENT_OVERTAKE = 14;
    private static final int NOTIF_EVENT_CAN_OVERTAKE = 15;
    private static final int NOTIF_EVENT_OVER = 16;
    private static final int NOTIF_EVENT_EXPIRE = 17;

    /**
     * Shared by the handlers and the delayed event notif, all on the main thread. Each handler
     * sets it before calling sendNotif, which reads it for the event filter, the general builder
     * and setNotifTriggered.
     */
    public static int notifType = NOTIF_ORDINARY;


    // Milliseconds
    private static final int APP_STOP_INTERVAL = 1000 * 60 * 2;


    // Milliseconds
    private static final int APP_STOP_INTERVAL_EVENT = 1000 * 60 * 2;


    // ################### Constants End ###################
    // ################### App Status Start ###################

    private static boolean appLive = false;
    /**
     * Only matters while appLive is true. A live app that is paused still gets notifications,
     * because sendNotif blocks them only when the app is live and not paused.
     */
    private static boolean appPaused = false;

    /**
     * Recomputed on every broadcast in onReceive: it is true only when testDays is not -1. When
     * true, it skips the quiet hours, the 12-hour spacing, the per-handler show flags, the
     * all-puzzles-done gate and the app-open check. It does not skip the daily cap or the event
     * filter.
     */
    public static boolean inTestMode = false;
    /**
     * In test mode this replaces the computed consecutive-player flag, in onReceive,
     * handleDailyNotif and getTrackDay.
     */
    public static boolean testCurPlayer = false;
    /**
     * -1 turns test mode off. Any other value replaces both the lapsed-day count and the streak
     * count, so with testDays 5 and testCurPlayer false, the player is handled as lapsed day 5 and
     * tracked as "L5".
     */
    public static int testDays = -1;

    /**
     * sendNotif sets this to 1 for image, expandable or spinner notifications, and commonNotif or
     * expandableNotif later reset it to 0. Only the click-tracking log line reads it, and that
     * line runs before any builder, so it shows sendNotif's choice.
     */
    public static int testNotifType = 1;

    /**
     * A label of "text", "image" or "expandable". sendNotif picks it from imageType and puts it
     * into the click bundle, then the builders overwrite it. The final "sent" tracking call runs
     * after building, so it records the builder's value; the bundle keeps the earlier one.
     */
    public static String textOrImage = "image";

    /**
     * Holds the extras of the intent most recently built by sendNotif. It is set once the
     * app-open, cap and event filters pass, before the priority check, so it can also hold a
     * notification that was then rejected.
     */
    public static Bundle lastNotifBundle = null;

    // ################### App Status End ###################

    public static void setAppLive(boolean appLive)
    {
        // Read by sendNotif's app-open filter, and by exitApp both before scheduling the exit
        // timer and when the timer fires.
        AlarmReceiver.appLive = appLive;
    }

    public static void setAppPaused(boolean appPaused)
    {
        // Has an effect only while appLive is true. A live app that is paused lets notifications
        // through.
        AlarmReceiver.appPaused = appPaused;
    }



    // Method to be called when notif is triggered. Do appropriate bookkeeping here
    public static void setNotifTriggered(int notifType, Context context){
        // Keeps the two saved flags exclusive. Bonus-word kinds set "bonus" and clear "event",
        // NOTIF_EVENT_OVER does the reverse, and every other kind clears both. The flags therefore
        // describe only the latest posted notification. sendNotif calls this just before notify.
        switch (notifType){
            case NOTIF_BONUS_WORDS:
            case NOTIF_BONUS_WORDS_FULL:{{
                Util.setBonusWordNotifTriggered("bonus",true,context);
                Util.setEventNotifTriggered("event",false,context);

            }
            break;
            }
            case NOTIF_EVENT_OVER: {
                Util.setEventNotifTriggered("event",true,context);
                Util.setBonusWordNotifTriggered("bonus",false,context);
            }
            break;

            default: {
                Util.setEventNotifTriggered("event",false,context);
                Util.setBonusWordNotifTriggered("bonus",false,context);
            }
        }

    }


    /**
     * Forwards the exception to Analytics.logException once onReceive has set
     * isCrashlyticsInitSuccessful. Before that, the exception is dropped and only the callers' own
     * log lines remain.
     */
    private void logCrashlyticsException(Exception e)
    {
        if (isCrashlyticsInitSuccessful) {
            Analytics.logException(e);
        }
    }


    // Stops the process a while after the alarm was handled, unless the app got opened meanwhile
    private void exitApp()
    {
        Log.i("WordPlanet", "exit application :: appLive: " + appLive);

        // appLive is checked twice. The first check skips the timer when the app is already open.
        // The second, inside the timer, catches an app opened during the two-minute wait.
        if (!appLive) {
            final Timer stopTimer = new Timer();
            stopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (!appLive) {
                            // System.exit ends the whole process, together with the singletons
                            // loaded in onReceive. The 120 s wait outlasts the 50 s delay that
                            // handleEventNotif posts, so that delayed send still runs first.
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        logCrashlyticsException(e);
                    }
                    // Ends the timer's thread once the app stays open.
                    stopTimer.cancel();
                }
            }, APP_STOP_INTERVAL);
        }
    }


    /**
     * Maps the next reward day to its expandable image. Days 1 to 7 each have their own drawable,
     * and any other value, including 0, a negative number or 9, gets the "8 and above" image.
     * handleDailyNotif uses it for the "bonus_db" case.
     */
    private int getDailyBonusCalendarDrawableResource(int day)
    {
        Log.d("WordPlanet","Daily bonus reward day is->"+day);

        int drawableId;
        switch (day){
            case 1:
                drawableId = R.drawable.daily_bonus_notif_1;
                break;
            case 2:
                drawableId = R.drawable.daily_bonus_notif_2;
                break;
            case 3:
                drawableId = R.drawable.daily_bonus_notif_3;
                break;
            case 4:
                drawableId = R.drawable.daily_bonus_notif_4;
                break;
            case 5:
                drawableId = R.drawable.daily_bonus_notif_5;
                break;
            case 6:
                drawableId = R.drawable.daily_bonus_notif_6;
                break;
            case 7:
                drawableId = R.drawable.daily_bonus_notif_7;
                break;
            default:
                drawableId = R.drawable.daily_bonus_notif_8_above;
                break;
        }
        return drawableId;
    }


    /**
     * The text counterpart of the drawable lookup: day 3 gives daily_bonus_day3, and any day
     * outside 1 to 7 gives daily_bonus_generic. It reads context, so it only works after onReceive
     * has set it.
     */
    private String getDailyBonusCalendarText(int day)
    {
        Log.d("WordPlanet","Daily bonus reward day is->"+day);

        String rewardText = "";

        switch (day){
            case 1:
                rewardText = context.getResources().getString(R.string.daily_bonus_day1);
                break;
            case 2:
                rewardText = context.getResources().getString(R.string.daily_bonus_day2);
                break;
            case 3:
                rewardText = context.getResources().getString(R.string.daily_bonus_day3);
                break;
            case 4:
                rewardText = context.getResources().getString(R.string.daily_bonus_day4);
                break;
            case 5:
                rewardText = context.getResources().getString(R.string.daily_bonus_day5);
                break;
            case 6:
                rewardText = context.getResources().getString(R.string.daily_bonus_day6);
                break;
            case 7:
                rewardText = context.getResources().getString(R.string.daily_bonus_day7);
                break;
            default:
                rewardText = context.getResources().getString(R.string.daily_bonus_generic);
                break;
        }
        return rewardText;
    }


    /**
     * Builds the plain fallback notification that the other builders return when their custom path
     * can't be used. Tapping it fires pendingIntent and dismisses it.
     */
    private Notification commonNotif(PendingIntent pendingIntent, String title, String message, Bitmap largeIcon)
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setSmallIcon(R.mipmap.icon_notif);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setShowWhen(true);

        // The channel id is passed to the constructor and set again here. The channel itself is
        // created in sendNotif before any builder runs, which API 26 and later need for the
        // notification to appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }

        Notification notification = notificationBuilder.build();
        // These overwrite the values sendNotif chose, so the "sent" tracking call records "text"
        // for any notification that ended up here.
        textOrImage = "text";
        testNotifType = 0;
        return notification;
    }


    /**
     * Decodes the full expanded image from resources on each call and attaches it as
     * BigPictureStyle. When collapsed, only the title, message and largeIcon show; the picture
     * appears once the user expands the notification.
     */
    private Notification expandableNotif(PendingIntent pendingIntent, String title, String message, Bitmap largeIcon, int expandedImageId)
    {
        Bitmap expandedImage = BitmapFactory.decodeResource(context.getResources(), expandedImageId);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setSmallIcon(R.mipmap.icon_notif);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setShowWhen(true);

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigPicture(expandedImage);
        notificationBuilder.setStyle(bigPictureStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }

        Notification notification = notificationBuilder.build();
        textOrImage = "expandable";
        testNotifType = 0;
        return notification;
    }


    /**
     * Builds collapsed and expanded custom views from the compass layouts. The "lets_play" button
     * fires the same pendingIntent as tapping the notification body, and imageNotif turns both
     * views into a notification.
     */
    private Notification getCompassNotif(PendingIntent pendingIntent, String title, String smallViewMessage, String bigViewMessage, Bitmap largeIcon, String actionText)
    {
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_compass);
        bigView.setTextViewText(R.id.notif_msg, bigViewMessage);
        bigView.setTextViewText(R.id.lets_play, actionText);
        bigView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);
        bigView.setImageViewBitmap(R.id.notif_preview, largeIcon);

        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notif_compass_small);
        smallView.setTextViewText(R.id.notif_msg, smallViewMessage);
        smallView.setTextViewText(R.id.lets_play, actionText);
        smallView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);

        return imageNotif(pendingIntent, title, smallViewMessage, smallViewMessage, largeIcon, bigView, smallView);
    }


    /**
     * Builds a daily-bonus notification with custom views. The expanded view shows largeIcon and
     * the button, and the collapsed view shows the message and the button. Both buttons fire the
     * body's pendingIntent.
     */
    private Notification getDailyBonusNotif(PendingIntent pendingIntent, String title, String message, Bitmap largeIcon, String actionText)
    {
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_dailybonus);
        bigView.setTextViewText(R.id.lets_play, actionText);
        bigView.setImageViewBitmap(R.id.notif_preview, largeIcon);
        bigView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);

        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notif_small);
        smallView.setTextViewText(R.id.notif_msg, message);
        smallView.setTextViewText(R.id.lets_play, actionText);
        smallView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);

        return imageNotif(pendingIntent, title, message, message, largeIcon, bigView, smallView);
    }


    /**
     * Uses the friends layout only with exactly four friend bitmaps and a textOrImage other than
     * "text". The first friend also becomes the collapsed icon. Any other input, null included,
     * falls back to a plain notification with the short message.
     */
    private Notification getInviteFriendsNotif(PendingIntent pendingIntent, String title, String smallViewMessage, String bigViewMessage, Bitmap largeIcon, String actionText, Bitmap[] friendIcons)
    {
        Log.i("WordPlanet", "textOrImage is  " + textOrImage);

        if (friendIcons != null && friendIcons.length == 4 && !textOrImage.equals("text"))
        {
            RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_invitefriends);
            bigView.setTextViewText(R.id.invite_msg, bigViewMessage);
            bigView.setTextViewText(R.id.invite, actionText);
            bigView.setOnClickPendingIntent(R.id.invite, pendingIntent);
            bigView.setImageViewBitmap(R.id.friend_0, friendIcons[0]);
            bigView.setImageViewBitmap(R.id.friend_1, friendIcons[1]);
            bigView.setImageViewBitmap(R.id.friend_2, friendIcons[2]);
            bigView.setImageViewBitmap(R.id.friend_3, friendIcons[3]);

            RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notif_small);
            smallView.setTextViewText(R.id.notif_msg, smallViewMessage);
            smallView.setTextViewText(R.id.lets_play, actionText);
            smallView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);
            smallView.setImageViewBitmap(R.id.notif_icon, friendIcons[0]);

            return imageNotif(pendingIntent, title, smallViewMessage, smallViewMessage, largeIcon, bigView, smallView);
        }

        Log.i("WordPlanet", "Invalid friend image info");
        return commonNotif(pendingIntent, title, smallViewMessage, largeIcon);
    }


    /**
     * Builds custom views with the daily-bonus layout for the expanded view and the caller's
     * layout for the collapsed one. The collapsed icon is smallIcon, or largeIcon when smallIcon
     * is null.
     */
    private Notification getNotification(PendingIntent pendingIntent, String title, String smallViewMessage, String bigViewMessage, Bitmap largeIcon, Bitmap smallIcon, String actionText, int technicalType, int smallLayoutId, Bitmap logoIcon)
    {
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_dailybonus);
        bigView.setTextViewText(R.id.notif_msg, bigViewMessage);
        bigView.setTextViewText(R.id.lets_play, actionText);
        bigView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);
        bigView.setImageViewBitmap(R.id.notif_preview, largeIcon);
        bigView.setImageViewBitmap(R.id.notif_icon, logoIcon);

        Bitmap smallViewIcon = smallIcon == null ? largeIcon : smallIcon;

        RemoteViews smallView = new RemoteViews(context.getPackageName(), smallLayoutId);
        smallView.setTextViewText(R.id.notif_msg, smallViewMessage);
        smallView.setTextViewText(R.id.lets_play, actionText);
        smallView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);
        smallView.setImageViewBitmap(R.id.notif_icon, smallViewIcon);

        return imageNotif(pendingIntent, title, smallViewMessage, bigViewMessage, largeIcon, bigView, smallView);
    }


    /**
     * Both spinner layouts are passed with no text, image or click handler set on them. A tap on
     * the notification still reaches the app through the builder's content intent.
     */
    private Notification getSpinnerNotif(PendingIntent pendingIntent, String title, String message, Bitmap largeIcon)
    {
        return imageNotif(pendingIntent, title, message, message, largeIcon,
                new RemoteViews(context.getPackageName(), R.layout.notif_spinner_large),
                new RemoteViews(context.getPackageName(), R.layout.notif_spinner));
    }


    /**
     * The path sendNotif takes when imageType is 0.
     */
    private Notification getNotif(PendingIntent pendingIntent, String title, String smallViewMessage, String bigViewMessage, Bitmap largeIcon, Bitmap smallIcon, String actionText, int technicalType, int smallLayoutId, Bitmap[]friendIcons, Bitmap logoIcon)
    {
        // When the version code saved at the last app open differs from the running build, the
        // notification is plain and uses smallIcon as its large icon, whatever the kind.
        if(game.getAppOpenVersion()!=Util.getVersionCode())
        {
            return commonNotif(pendingIntent, title, bigViewMessage, smallIcon);
        }

        // Only invite-friends takes a custom route. Every other kind is posted as plain text with
        // the big message and largeIcon.
        if(technicalType==NOTIF_INVITE_FRIENDS)
        {
            textOrImage = "text";
            return getInviteFriendsNotif(pendingIntent, title, smallViewMessage, bigViewMessage, largeIcon, actionText, friendIcons);
        }

        textOrImage = "text";
        return commonNotif(pendingIntent, title, bigViewMessage, largeIcon);
    }



    // ###################  New Notifications Start ###################

    private void handleDailyPuzzleNotif(int type)
    {
        // Runs for alarm type 7. Any nonzero remote value turns the notification on, and test mode
        // ignores the value. Image variant 1 gives a custom image notification (imageType 1),
        // variant 2 an expandable one (imageType 2), and any other variant plain text.
        boolean shouldShowDailyChallengeNotif = game.getShowDailyPuzzleNotifs()!=0;

        // The inner if is the only statement of the outer one, so test mode bypasses the show
        // check entirely.
        if(!inTestMode)
        if(!shouldShowDailyChallengeNotif)
            return;

        Log.i("WordPlanet", "Handling daily challenge notif:" + type);

        // Set before sendNotif because the event filter and setNotifTriggered read this static
        // field, not the params.
        notifType = NOTIF_DAILY_CHALLENGE;

        int imageType = 0;
        NotificationParams notifParams = new NotificationParams(context);
        GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);

        notifParams.setSmallViewMessage(R.string.daily_challenge_1);
        notifParams.setBigViewMessage(R.string.daily_challenge_1);
        // The alarm type goes into the click bundle as "alarmNo" and into the sent tracking call.
        notifParams.setAlarmNo(type);
        notifParams.setNotifName("daily_challenge");

        if(game.getImageNotifsVariant() == 1)
        {
            imageNotifParams.setCTAText("PLAY NOW");
            imageNotifParams.setIconResource(R.drawable.notif_dc_icon);
            imageNotifParams.setBackground(R.drawable.notif_dc_bg);
            imageNotifParams.setLargeTextImage(R.drawable.notif_dc_large_text);
            imageNotifParams.setSmallTextImage(R.drawable.notif_dc_small_text);
            imageType = 1;
        }
        else if(game.getImageNotifsVariant() == 2)
        {
            imageNotifParams.setExpandableImage(R.drawable.expand_notif_dc);
            imageType = 2;
        }


        // The result is not used. Unlike the event path, no counter here depends on whether the
        // notification went out.
        sendNotif(imageType, notifParams, imageNotifParams);
    }


    private void handleDailyPuzzleExpiryNotif(int type)
    {
        // Alarm type 8 follows the same pattern as the daily challenge, with its own show flag,
        // message and drawables.
        boolean shouldShowDailyChallengeExpiryNotif = game.getShowDailyPuzzleExpiryNotifs()!=0;

         // As in the daily challenge handler, the show flag is checked only outside test mode.
         if(!inTestMode)
            if(!shouldShowDailyChallengeExpiryNotif)
                return;

        Log.i("WordPlanet", "DailyPuzzleExpiryNotifs Handling daily challenge expiry notif:" + type);

        notifType = NOTIF_DAILY_CHALLENGE_EXPIRY;

        NotificationParams notifParams = new NotificationParams(context);
        notifParams.setNotifName("daily_challenge_expiry");
        notifParams.setSmallViewMessage(R.string.daily_challenge_expiry);
        notifParams.setBigViewMessage(R.string.daily_challenge_expiry);
        notifParams.setAlarmNo(type);

        GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);
        int imageType = 0;

        if(game.getImageNotifsVariant() == 1)
        {
            imageNotifParams.setCTAText("PLAY NOW");
            imageNotifParams.setIconResource(R.drawable.notif_dce_icon);
            imageNotifParams.setBackground(R.drawable.notif_dce_bg);
            imageNotifParams.setLargeTextImage(R.drawable.notif_dce_large_text);
            imageNotifParams.setSmallTextImage(R.drawable.notif_dce_small_text);
            imageType = 1;
        }
        else if(game.getImageNotifsVariant() == 2)
        {
            imageNotifParams.setExpandableImage(R.drawable.expand_notif_dce);
            imageType = 2;
        }

        sendNotif(imageType, notifParams, imageNotifParams);
    }


    /**
     * Handles alarm type 3, the bonus-word jar. The content depends on whether the jar is full,
     * and the image variant chooses the expandable image.
     */
    private void handleAlarmAfter(int type)
    {
        Log.i("WordPlanet", "Handling alarm after " + type);

        boolean jarFull = game.isBonusJarFull();

        NotificationParams notifParams = new NotificationParams(context);
        notifParams.setTitle(R.string.game_name);
        notifParams.setSmallViewMessage(R.string.bonus_word_notif_start_filling);
        notifParams.setBigViewMessage(R.string.bonus_word_notif_start_filling);
        notifParams.setActionText(R.string.getBonus);
        notifParams.setLargeIcon(R.drawable.compass_word);
        notifParams.setSmallIcon(R.drawable.notif_game_icon);
        notifParams.setLogo(R.drawable.notif_game_icon);
        notifType = NOTIF_BONUS_WORDS;
        notifParams.setSmallLayoutId(R.layout.notif_small);
        // getTrackDay rebuilds the "C<n>" or "L<n>" label the same way handleDailyNotif does. The
        // label is then used for tracking and for the click bundle.
        notifParams.setTrackDay(getTrackDay());
        // Marking it as new makes sendNotif skip updating lastDailyNotif. A bonus-word
        // notification therefore doesn't start the 12-hour gap that handleDailyNotif enforces.
        notifParams.setNewNotif(true);
        notifParams.setAlarmNo(type);
        notifParams.setNotifName("bonus_word");

        // A full jar changes the name, the message and the kind. The name is used as the tag, the
        // priority key and the machine-learning counter prefix, so "bonus_word" and
        // "bonus_word_full" are ranked separately.
        if (jarFull)
        {
            notifParams.setNotifName("bonus_word_full");
            notifParams.setSmallViewMessage(R.string.bonus_word_notif_collect_now);
            notifParams.setBigViewMessage(R.string.bonus_word_notif_collect_now);
            notifType = NOTIF_BONUS_WORDS_FULL;
        }

        GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);
        int imageType = 0;

        // Both image variants pick the jar-state expandable image: expand_notif_bw_collect when
        // the jar is full, expand_notif_bw_fill when it isn't.
        if(game.getImageNotifsVariant() == 2)
        {
            if(jarFull)
            {
                imageNotifParams.setExpandableImage(R.drawable.expand_notif_bw_collect);
            }
            else
            {
                imageNotifParams.setExpandableImage(R.drawable.expand_notif_bw_fill);
            }

            imageType = 2;
        }
        else if(game.getImageNotifsVariant() == 1)
        {
            imageNotifParams.setIconResource(R.drawable.notif_bw_icon);
            imageNotifParams.setLargeTextImage(R.drawable.notif_bw_large_text);
            imageNotifParams.setSmallTextImage(R.drawable.notif_bw_small_text);

            if(jarFull)
            {
                imageNotifParams.setCTAText("COLLECT NOW");
                imageNotifParams.setBackground(R.drawable.notif_bw_collect_bg);
                imageNotifParams.setExpandableImage(R.drawable.expand_notif_bw_collect);
            }
            else
            {
                imageNotifParams.setCTAText("START FILLING");
                imageNotifParams.setBackground(R.drawable.notif_bw_fill_bg);
                imageNotifParams.setExpandableImage(R.drawable.expand_notif_bw_fill);
            }

            // this variant is also shown as an expandable notif
            imageType = 2;
        }


        sendNotif(imageType, notifParams, imageNotifParams);
    }



    // ###################  New Notifications End ###################




    // ###################  Event Notifications Start ###################

    public void handleEventNotif(final int type) {

        // Handles alarm type 10, an event leaderboard update. "eventPrefs" keeps a per-day count:
        // times_sent and date_sent as dd/MM/yyyy, with -1 and "01/01/2000" meaning never sent. If
        // the cap is 2 and today's date is stored with 2, nothing happens. A stored earlier date
        // lets it through, whatever the count.
        Log.d("WordPlanet", "event notif log: event alarm received");

        // Without an explicit locale or time zone, the formatter uses the device's defaults, so
        // "today" is the local calendar day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        final SharedPreferences preferences = context.getSharedPreferences("eventPrefs", Context.MODE_PRIVATE);
        final int times_sent = preferences.getInt("times_sent", -1);
        final String date_sent = preferences.getString("date_sent", "01/01/2000");
        Calendar calendar = Calendar.getInstance();
        final String todaysDate = sdf.format(calendar.getTime());
        if(times_sent >= game.getEventNotificationCap() && date_sent.equals(todaysDate))
        {
            Log.e("WordPlanet","event notif log: cooldown expired, "+times_sent);
            return;
        }

        Event.refreshLeaderboard();


        // 5 * 10000 ms is 50 s, which gives the refresh time to finish before the rank is read.
        // exitApp waits 2 minutes, so the process is still up when this fires. It runs on the main
        // thread, as the other alarms' handlers do, so that they don't set notifType at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                // runs after 50 seconds
                int newRank = Event.getUserNewRank();
                int oldRank = Event.getUserRank();
                // A new rank of 0 means no usable rank. Nothing is sent and the event counter
                // stays the same.
                if (newRank == 0) {
                    Log.e("WordPlanet", "event notif log: new rank is 0 for some reason");
                    return;
                }

                //first choose generic/image notification
                int imageType = 0;
                int imageVariant = game.getImageNotifsVariant();
                GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);

                NotificationParams notifParams = new NotificationParams(context);
                notifParams.setActionText(R.string.action_play);
                notifParams.setAlarmNo(type);

                // The branches are checked in order. With old rank 12, a new rank of 2 gives
                // podium, 5 gives close to podium, 9 gives overtook, and a new rank of 12 or 14
                // gives can overtake. A podium player never gets the overtake message, even after
                // climbing.
                if (newRank <= 3) // on the podium
                {
                    notifType = NOTIF_EVENT_PODIUM;
                    notifParams.setSmallViewMessage(R.string.event_notif_podium);
                    notifParams.setBigViewMessage(R.string.event_notif_podium);
                    notifParams.setNotifName("event_podium");
                    // Only image variant 2 changes the look of event notifications. Variants 0 and
                    // 1 both post plain text, since no imageType 1 case exists here.
                    if (imageVariant == 2) {
                        //expandable notif
                        imageNotifParams.setExpandableImage(R.drawable.expand_notif_event_podium);
                        imageType = 2;
                    }
                } else if (newRank <= 6) // close to the podium
                {
                    notifType = NOTIF_EVENT_CLOSE_PODIUM;
                    notifParams.setSmallViewMessage(R.string.event_notif_near_podium);
                    notifParams.setBigViewMessage(R.string.event_notif_near_podium);
                    notifParams.setNotifName("event_near_podium");
                    if (imageVariant == 2) {
                        imageNotifParams.setExpandableImage(R.drawable.expand_notif_event_near_podium);
                        imageType = 2;
                    }
                } else if (newRank < oldRank) // already overtook
                {
                    notifType = NOTIF_EVENT_OVERTAKE;
                    notifParams.setSmallViewMessage(R.string.event_notif_overtake);
                    notifParams.setBigViewMessage(R.string.event_notif_overtake);
                    notifParams.setNotifName("event_overtake");
                    if (imageVariant == 2) {
                        imageNotifParams.setExpandableImage(R.drawable.expand_notif_event_overtake);
                        imageType = 2;
                    }
                } else // can overtake
                {
                    notifType = NOTIF_EVENT_CAN_OVERTAKE;
                    notifParams.setSmallViewMessage(R.string.event_notif_can_overtake);
                    notifParams.setBigViewMessage(R.string.event_notif_can_overtake);
                    notifParams.setNotifName("event_can_overtake");
                    if (imageVariant == 2) {
                        imageNotifParams.setExpandableImage(R.drawable.expand_notif_event_can_overtake);
                        imageType = 2;
                    }
                }

                // The event counter advances only when sendNotif actually posted. A notification
                // stopped by the app-open, cap, event or priority check uses none of the event
                // quota. sendNotif has already raised the separate all-notification counter by
                // then.
                boolean notifSent = sendNotif(imageType, notifParams, imageNotifParams);
                if(notifSent) {
                    int timesSentToday = times_sent;
                    // times_sent and date_sent were read when the alarm arrived. With a stored
                    // date from an earlier day and a count of 3, the count restarts at 0 and is
                    // saved as 1 with today's date.
                    if (!(date_sent.equals(todaysDate))) //new day
                        timesSentToday = 0;
                    timesSentToday++;
                    preferences.edit().putString("date_sent", todaysDate).putInt("times_sent", timesSentToday).apply();
                    Log.e("WordPlanet", "event notif log: sending " + notifType + " notif " + todaysDate + ", times: " + timesSentToday);
                }
            }
        }, 5 * 10000);
    }


    public void handleEventExpireNotif(int type)
    {
        // Handles alarm types 12 and 13. Nothing is sent when the events file fails to load or the
        // event reward has already been claimed.
        if(!Event.load())
        {
            Log.d("WordPlanet","events notif log: could not load events file");
            return;
        }
        if(Event.isEventRewardClaimed())
        {
            Log.d("WordPlanet","events notif log: reward already already claimed");
            return;
        }
        Log.i("WordPlanet", "Handling Event end Notif:" + type);

        notifType = NOTIF_EVENT_EXPIRE;

        int imageType = 0;
        int imageVariant = game.getImageNotifsVariant();
        NotificationParams notifParams = new NotificationParams(context);
        GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);

        notifParams.setSmallViewMessage(R.string.event_notif_expire);
        notifParams.setBigViewMessage(R.string.event_notif_expire);
        notifParams.setAlarmNo(type);
        notifParams.setNotifName("event_expire");

        // Only image variant 2 gets a picture here; variants 0 and 1 post plain text.
        if (imageVariant == 2)
        {
            imageNotifParams.setExpandableImage(R.drawable.expand_notif_event_expire);
            imageType = 2;
        }

        sendNotif(imageType, notifParams, imageNotifParams);
    }


    public void handleEventEndNotif(int type)
    {
        // Handles alarm type 11, the end of an event. It needs the events file loaded and the
        // player placed in the leaderboard.
        if(!Event.load())
        {
            Log.d("WordPlanet","events notif log: could not load events file");
            return;
        }
        if(!Event.isUserPutInLeaderboard())
         {
            Log.d("WordPlanet","events notif log: user not put in leaderboard");
            return;
        }


        Log.i("WordPlanet", "Handling event end Notif:" + type);

        // NOTIF_EVENT_OVER is the kind that makes setNotifTriggered raise the "event" flag and
        // clear "bonus".
        notifType = NOTIF_EVENT_OVER;

        int imageType = 0;
        int imageVariant = game.getImageNotifsVariant();
        NotificationParams notifParams = new NotificationParams(context);
        GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);

        notifParams.setSmallViewMessage(R.string.event_notif_end);
        notifParams.setBigViewMessage(R.string.event_notif_end);
        notifParams.setAlarmNo(type);
        notifParams.setNotifName("event_end");


        if (imageVariant == 2)
        {
            // The end-of-event expandable notification reuses the podium image, whatever the
            // player's rank.
            imageNotifParams.setExpandableImage(R.drawable.expand_notif_event_podium);
            imageType = 2;
        }

        sendNotif(imageType, notifParams, imageNotifParams);
    }



    // Daily quest notif
    public void handleDailyQuestNotif(int type)
    {
        // Handles alarm type 9. Outside test mode, nothing is sent when the quest notification is
        // switched off or today's quest is already completed.
        if(!inTestMode)
            if(!quests.getShouldShowDailyQuestNotif() || quests.getIsDailyQuestCompleted())
            return;

        Log.i("WordPlanet", "Handling Daily Quest Notif:" + type);

        notifType = NOTIF_DAILY_QUEST;

        int imageType = 0;
        int imageVariant = game.getImageNotifsVariant();
        NotificationParams notifParams = new NotificationParams(context);
        GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);

        notifParams.setSmallViewMessage(R.string.daily_quest_notif);
        notifParams.setBigViewMessage(R.string.daily_quest_notif);
        notifParams.setAlarmNo(type);
        notifParams.setNotifName("daily_quest");


        if(imageVariant == 1)
        {
            imageNotifParams.setCTAText("PLAY NOW");
            imageNotifParams.setIconResource(R.drawable.notif_daily_quest_icon);
            imageNotifParams.setBackground(R.drawable.notif_daily_quest_bg);
            imageNotifParams.setLargeTextImage(R.drawable.notif_daily_quest_large_text);
            imageNotifParams.setSmallTextImage(R.drawable.notif_daily_quest_small_text);
            imageType = 1;
        }
        else if(imageVariant == 2)
        {
            imageNotifParams.setExpandableImage(R.drawable.expand_notif_daily_quest);
            imageType = 2;
        }

        sendNotif(imageType, notifParams, imageNotifParams);
    }




    // ###################  Event Notifications End ###################





    public void handleDailyNotif(int type)
    {
        // Handles every alarm type that onReceive doesn't route elsewhere: anything other than 3
        // and 7 to 13. It labels the player as consecutive ("C" plus the streak) or lapsed ("L"
        // plus missed days), applies the quiet hours and a 12-hour gap since the last daily
        // notification, picks the content from the day count, then maps the notification name to
        // an image variant.
        Log.i("WordPlanet", "Handling daily notif:" + type);

        // lastLogin is a day-of-year number, compared directly with Util.getDayOfYear. A value of
        // 0 is handled as no recorded login.
        int lastLogin = game.getLastLogin();
        int consOrLapDays = game.getConsecutiveLogins();
        int currentDay = Util.getDayOfYear();

        long lastDailyNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();

        long curTimestamp = Util.getCurrentTimestamp();

        boolean shouldShowSpinnerNotifs = game.getShowSpinnerNotifs();

        int lapserNotifsVariant = 0;
        Log.i("WordPlanet", "lapserNotifsVariant is -> " + lapserNotifsVariant);

        Log.i("WordPlanet", "showSpinnerNotifs is -> " + shouldShowSpinnerNotifs);

        boolean consecutive = false;
        int difference = 0;
        // difference counts the days missed between the last login and today. Last login 100 and
        // today 103 gives 2. Across the new year, last login 360 and today 5 gives -356, wrapped
        // by 365 to 9.
        difference = currentDay - lastLogin - 1;
        if (difference < 0){
            difference += 365;
        }
        // A login yesterday across the year boundary gives difference 0 (today 1, last login 365:
        // 1-365-1 = -365, wrapped to 0), so it still counts as consecutive. A login today gives
        // 364, but the lastLogin == currentDay test catches it.
        if (lastLogin == 0 || lastLogin == currentDay || lastLogin == currentDay - 1 || difference == 0)
        {
            consecutive = true;
        }

        if(inTestMode)
        {
            difference = testDays;
            consecutive = testCurPlayer;
            // In test mode both counts take the test value, so the switches below react to
            // testDays directly.
            consOrLapDays = difference;
        }

        String trackDay = "L"+difference;

        if(consecutive)
            trackDay = "C" + consOrLapDays;

        // Logged before any filter, so the count includes alarms that end up sending nothing.
        Analytics.alarmEventFor(trackDay,""+type);

        // stays true only when a notif went out recently but this alarm is exempt
        boolean sentRecently = false;

        if(!inTestMode) {
            //current time hours is after 11pm or before 7am
            Calendar today = Calendar.getInstance();
            int hour = today.get(Calendar.HOUR_OF_DAY);
            // The quiet window runs from 23:00 through 06:59 local time.
            if (hour >= 23 || hour < 7) {
                Log.i("WordPlanet", "NO-NOTIF :: " + ERRORS.EARLY_OR_LATE);
                Track.trackCounterNative("local", "not_sent", trackDay, "early_or_late", "" + type, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
                Analytics.notifNotSentEventFor(trackDay,""+type,"early_or_late");
                return;
            }

            long diff = curTimestamp - lastDailyNotif;

            Log.i("WordPlanet", "Last notif:" + diff);

            // Timestamps are in seconds. With a last daily notification at 1000 and now 40000,
            // diff is 39000, below 43200, so the notification counts as sent recently.
            sentRecently = diff < 43200L; // 12 hours

            if (sentRecently) {
                long diffSenderNotif = curTimestamp - lastSenderNotif;
                Log.i("WordPlanet", "Sent recently:" + sentRecently + ";" + consOrLapDays + ";" + diffSenderNotif);
                // alarm 2 on the first consecutive day may still go out when no sender notif came in the last 3 days
                if (consOrLapDays != 1 || type != 2 || diffSenderNotif < 259200L) {
                    Log.i("WordPlanet", "NO-NOTIF :: " + ERRORS.SENT_RECENTLY);
                    Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + type, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
                    Analytics.notifNotSentEventFor(trackDay,""+type,"sent_recently");
                    return;
                }
            }
        }


        // The defaults are daily-bonus content named "other". Each branch below overwrites the
        // parts it needs, and "other" survives only for lapsed days that have no case.
        NotificationParams notifParams = new NotificationParams(context);
        GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);


        // ###################### Preparing parameters start ######################

        Log.i("WordPlanet","Last login info:"+lastLogin+";"+consOrLapDays);

        notifParams.setSmallViewMessage(R.string.daily_bonus);
        notifParams.setBigViewMessage(R.string.daily_bonus_full);
        notifParams.setTrackDay(trackDay);
        notifParams.setActionText(R.string.getBonus);
        notifParams.setLargeIcon(R.drawable.notif_dailybonus);
        notifParams.setNotifName("other");

        // Read once and reused for the calendar text, the calendar image and the dayType that ends
        // up in the tag.
        int nextDailyRewardDay = game.getNextDailyRewardDay();

        notifType = NOTIF_DAILY_BONUS;

        Log.i("WordPlanet", "Notif info:" + lastLogin + ";" + currentDay);

        if (consecutive)
        {
            // The streak cycles through three slots: day 4 gives 1, day 5 gives 2 and day 6 gives
            // 0. Only the control variant below uses the slot.
            int cons_type = consOrLapDays % 3;
            Log.i("WordPlanet","Cons day:"+cons_type);

            // The exempt case from the 12-hour check always gets the plain daily bonus, whatever
            // the calendar variant.
            if (consOrLapDays == 1 && type == 2) {
                notifType = NOTIF_DAILY_BONUS;
                notifParams.setNotifName("bonus");
                notifParams.setBigViewMessage(R.string.daily_bonus_full);
                notifParams.setSmallViewMessage(R.string.daily_bonus);
                notifParams.setActionText(R.string.getBonus);
                notifParams.setLargeIcon(R.drawable.notif_dailybonus);
            } else {
                if (sentRecently) {
                    Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + type, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
                    Log.i("WordPlanet", "NO-NOTIF :: " + ERRORS.C_SENT_RECENTLY + " NOTIF-TYPE :: " + trackDay);
                    Analytics.notifNotSentEventFor(trackDay,""+type,"sent_recently");
                    return;
                }

                // A streak of 0 would give slot 0; it is moved to slot 1, so in the control
                // variant it gets the spinner or bonus path.
                if(cons_type == 0 && consOrLapDays == 0) {
                    cons_type = 1;
                }

                // Remote controlled daily bonus calendar notif
                if(game.getDailyBonusCalendarVariant()!=0) {
                    Log.i("WordPlanet", "dbc....1 ->" + game.shouldShowDailyBonusCalendarNotif() + " " + curTimestamp + " " + game.getNextdailyClaimTime() + " " + nextDailyRewardDay);

                    // The condition comes down to: the calendar notification is enabled and its
                    // next claim time has passed. A claim time of 0 then leads to the spinner or
                    // brain workout; any other claim time sends the calendar notification for
                    // nextDailyRewardDay.
                    if (game.shouldShowDailyBonusCalendarNotif() && (!game.shouldShowDailyBonusCalendarNotif() || curTimestamp - game.getNextdailyClaimTime() >= 0)) {

                        if (game.getNextdailyClaimTime() == 0) {
                            if (game.getNumSpinsAvailable() > 0 && shouldShowSpinnerNotifs) {
                                notifType = NOTIF_SPINNER;
                                notifParams.setNotifName("spin");
                                notifParams.setBigViewMessage(R.string.spins_ready_full);
                                notifParams.setSmallViewMessage(R.string.spins_ready_full);
                                notifParams.setLargeIcon(R.drawable.notif_spinner_icon);
                            } else {
                                notifType = NOTIF_COMPASS_HINT;
                                notifParams.setNotifName("brain");
                                notifParams.setBigViewMessage(R.string.brain_workout_full);
                                notifParams.setSmallViewMessage(R.string.brain_workout_full);
                                notifParams.setActionText(R.string.lets_play_caps);
                                notifParams.setLargeIcon(R.drawable.brain_icon);
                                notifParams.setSmallIcon(R.drawable.notif_wordlogo);
                            }
                        } else {
                            notifType = NOTIF_DAILY_BONUS_CALENDAR;
                            notifParams.setNotifName("bonus_db");
                            notifParams.setBigViewMessage(getDailyBonusCalendarText(nextDailyRewardDay));
                            notifParams.setSmallViewMessage(getDailyBonusCalendarText(nextDailyRewardDay));
                            notifParams.setLargeIcon(R.drawable.compass_word);
                            imageNotifParams.setExpandableImage(R.drawable.expand_notif_bonus);
                        }

                    } else if (!game.shouldShowDailyBonusCalendarNotif() || curTimestamp - game.getNextdailyClaimTime() >= 0 || nextDailyRewardDay <= 1) {
                        notifType = NOTIF_DAILY_BONUS;
                        notifParams.setNotifName("bonus");
                        notifParams.setBigViewMessage(R.string.daily_bonus_full);
                        notifParams.setSmallViewMessage(R.string.daily_bonus);
                        notifParams.setLargeIcon(R.drawable.notif_dailybonus);
                    } else {
                        int numSpinnerReady = game.getNumSpinsAvailable();
                        Log.i("WordPlanet", "dbc....2 ->" + numSpinnerReady);
                        if (numSpinnerReady > 0 && shouldShowSpinnerNotifs) {
                            notifType = NOTIF_SPINNER;
                            notifParams.setNotifName("spin");
                            notifParams.setBigViewMessage(R.string.spins_ready_full);
                            notifParams.setSmallViewMessage(R.string.spins_ready_full);
                            notifParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        } else {
                            notifType = NOTIF_COMPASS_HINT;
                            notifParams.setNotifName("brain");
                            notifParams.setBigViewMessage(R.string.brain_workout_full);
                            notifParams.setSmallViewMessage(R.string.brain_workout_full);
                            notifParams.setActionText(R.string.lets_play_caps);
                            notifParams.setLargeIcon(R.drawable.brain_icon);
                            notifParams.setSmallIcon(R.drawable.notif_wordlogo);
                        }
                    }
                }else{
                    Log.i("WordPlanet", "control variant of the dbc");
                    // Slot 1 gets the spinner when spinner notifications are enabled, and the
                    // bonus otherwise. Java's % keeps the sign, so only a negative streak gives a
                    // slot outside 0 to 2 and reaches the no-match branch.
                    if (cons_type == 1) {
                        if(!shouldShowSpinnerNotifs) {
                            notifType = NOTIF_DAILY_BONUS;
                            notifParams.setNotifName("bonus");
                            notifParams.setSmallViewMessage(R.string.daily_bonus);
                            notifParams.setBigViewMessage(R.string.daily_bonus_full);
                            notifParams.setLargeIcon(R.drawable.notif_dailybonus);
                        } else {
                            notifType = NOTIF_SPINNER;
                            notifParams.setNotifName("spin");
                            notifParams.setSmallViewMessage(R.string.spins_ready_full);
                            notifParams.setBigViewMessage(R.string.spins_ready_full);
                            notifParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        }
                    } else if (cons_type == 0 || cons_type == 2) {
                        notifType = NOTIF_DAILY_BONUS;
                        notifParams.setNotifName("bonus");
                        notifParams.setBigViewMessage(R.string.daily_bonus_full);
                        notifParams.setSmallViewMessage(R.string.daily_bonus);
                        notifParams.setActionText(R.string.getBonus);
                        notifParams.setLargeIcon(R.drawable.notif_dailybonus);
                    } else {
                        Track.trackCounterNative("local", "not_sent", trackDay, "no_match", "" + type, "", "", "1", "");
                        Log.i("WordPlanet", "NO-NOTIF ::" + ERRORS.C_NO_MATCH + " NOTIF-TYPE :: " + trackDay);
                        Analytics.notifNotSentEventFor(trackDay,""+type,"no_match");
                        return;
                    }
                }
            }
        }
        else
        {
            // Wraps a negative count by a year and renames trackDay to match, so tracking and the
            // bundle carry the same day.
            if(difference<0)
            {
                difference +=365;
                trackDay = "L"+difference;
            }
            Log.i("WordPlanet","Lapsed Days:"+difference);
            // A lapsed player gets nothing while sentRecently is still true, even after the
            // streak-day-1 exemption above let the alarm through.
            if (sentRecently)
            {
                Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + type, "" + lastDailyNotif, "" + consOrLapDays, "1", "");
                Log.i("WordPlanet", "NO-NOTIF ::" + ERRORS.L_SENT_RECENTLY + " NOTIF-TYPE :: " + trackDay);
                Analytics.notifNotSentEventFor(trackDay,""+type,"sent_recently");
                return;
            }

            // The schedule for lapsed players in their first 26 days. Days 1, 2 and 6 get a hint;
            // 3, 8 and 11 a bonus; 4, 9 and 22 the spinner or a fallback; 5 the country; 7, 10, 12
            // to 14, 23 and 24 the answer or brain workout. Day 25 and every unlisted day, such as
            // 0 or 15 to 21, are only tracked.
            if(difference<27) {
                switch (difference)
                {
                    case 1:
                    case 6:
                    {
                        // These guards return with no tracking at all once every puzzle is
                        // completed, because the hint refers to an unsolved puzzle.
                        if(game.getPuzCompleted()>=game.getTotalPuzzles())
                        {
                            return;
                        }
                        notifType = NOTIF_HINT;
                        notifParams.setNotifName("hint");
                        notifParams.setSmallViewMessage(R.string.notif_hint);
                        notifParams.setBigViewMessage(R.string.letter_revealed_full);
                        notifParams.setActionText(R.string.get_hint);
                        notifParams.setSmallIcon(R.drawable.hint);
                        notifParams.setLogo(R.drawable.hint);
                        break;
                    }

                    case 2:
                    {
                        notifType = NOTIF_HINT;
                        notifParams.setNotifName("hint");
                        notifParams.setSmallViewMessage(R.string.letter_revealed_1_full);
                        notifParams.setBigViewMessage(R.string.letter_revealed_1_full);
                        notifParams.setActionText(R.string.get_hint);
                        notifParams.setSmallIcon(R.drawable.hint);
                        notifParams.setLogo(R.drawable.hint);
                        break;
                    }

                    case 3:
                    case 8:
                    {
                        notifType = NOTIF_DAILY_BONUS;
                        notifParams.setNotifName("bonus");
                        notifParams.setBigViewMessage(R.string.daily_bonus_full);
                        notifParams.setSmallViewMessage(R.string.daily_bonus);
                        notifParams.setActionText(R.string.getBonus);
                        notifParams.setLargeIcon(R.drawable.notif_dailybonus);
                        break;
                    }

                    case 4:
                    {
                        if(!shouldShowSpinnerNotifs)
                        {
                            notifType = NOTIF_DAILY_BONUS;
                            notifParams.setNotifName("bonus");
                            notifParams.setBigViewMessage(R.string.daily_bonus_full);
                            notifParams.setSmallViewMessage(R.string.daily_bonus_reward);
                            notifParams.setLargeIcon(R.drawable.notif_dailybonus);
                            break;
                        }
                        notifType = NOTIF_SPINNER;
                        notifParams.setNotifName("spin");
                        notifParams.setBigViewMessage(R.string.feeling_lucky_full);
                        notifParams.setSmallViewMessage(R.string.feeling_lucky_full);
                        notifParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        break;
                    }

                    case 5:
                    {
                        if(game.getPuzCompleted()>=game.getTotalPuzzles())
                        {
                            return;
                        }
                        notifType = NOTIF_COMPASS_HINT;
                        notifParams.setNotifName("country");
                        // The brain workout text and icon stay where the country text or landmark
                        // can't be had.
                        notifParams.setBigViewMessage(R.string.brain_workout_full);
                        notifParams.setSmallViewMessage(R.string.brain_workout_full);
                        notifParams.setLargeIcon(R.drawable.brain_icon);
                        try {
                            // finish_trip_full has its %TEXT% replaced by the current country.
                            final String notifMessage = context.getResources().getString(R.string.finish_trip_full).replace("%TEXT%", game.getCurCountry());
                            notifParams.setSmallViewMessage(notifMessage);
                            notifParams.setBigViewMessage(notifMessage);
                            // The landmark asset name lowercases only the first letter: "France"
                            // gives landmark_france.png. An empty country name throws here and
                            // lands in the catch. A failure after the message was built keeps the
                            // country text with the brain icon.
                            String countryName = game.getCurCountry().substring(0, 1).toLowerCase() + game.getCurCountry().substring(1);
                            InputStream landmark = context.getAssets().open("res/png/landmarks/landmark_" + countryName + ".png");
                            notifParams.setLargeIcon(BitmapFactory.decodeStream(landmark));
                            landmark.close();
                        } catch (Exception e) {
                            Log.e("WordPlanet", "exception while loading country image", e);
                        }
                        notifParams.setActionText(R.string.lets_go);
                        notifParams.setLogo(R.drawable.notif_wordlogo);
                        break;
                    }

                    case 7:
                    case 12:
                    case 13:
                    case 23:
                    case 24:
                    {
                        if(game.getPuzCompleted()>=game.getTotalPuzzles())
                        {
                            return;
                        }
                        notifType = NOTIF_COMPASS_HINT;
                        notifParams.setNotifName("answer");

                        // %TEXT% is replaced first with the answer word, then %TEXT1% with the
                        // country. The first replace can't touch %TEXT1%, because that token does
                        // not contain "%TEXT%".
                        final String notifMessage = context.getResources().getString(R.string.compass_full).replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                        notifParams.setSmallViewMessage(notifMessage);
                        notifParams.setBigViewMessage(notifMessage);
                        notifParams.setActionText(R.string.get_hint);
                        notifParams.setSmallIcon(R.drawable.hint);
                        notifParams.setLogo(R.drawable.hint);
                        // The answer notification uses the compass collapsed layout. Only the
                        // plain path reads this value, through getNotif.
                        notifParams.setSmallLayoutId(R.layout.notif_compass_small);
                        break;
                    }

                    case 9:
                    case 22:
                    {
                        if(!shouldShowSpinnerNotifs)
                        {
                            notifType = NOTIF_COMPASS_HINT;
                            notifParams.setNotifName("answer");

                            final String notifMessage = context.getResources().getString(R.string.compass_full).replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                            notifParams.setSmallViewMessage(notifMessage);
                            notifParams.setBigViewMessage(notifMessage);
                            notifParams.setActionText(R.string.get_hint);
                            notifParams.setSmallIcon(R.drawable.hint);
                            notifParams.setLogo(R.drawable.hint);
                            notifParams.setSmallLayoutId(R.layout.notif_compass_small);
                            break;
                        }
                        notifType = NOTIF_SPINNER;
                        notifParams.setNotifName("spin");
                        notifParams.setBigViewMessage(R.string.feeling_lucky_full);
                        notifParams.setSmallViewMessage(R.string.feeling_lucky_full);
                        notifParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        break;
                    }

                    case 10:
                    case 14:
                    {
                        if(game.getPuzCompleted()>=game.getTotalPuzzles())
                        {
                            return;
                        }
                        notifType = NOTIF_COMPASS_HINT;
                        notifParams.setNotifName("brain");
                        notifParams.setBigViewMessage(R.string.brain_workout_full);
                        notifParams.setSmallViewMessage(R.string.brain_workout_full);
                        notifParams.setActionText(R.string.lets_play_caps);
                        notifParams.setLargeIcon(R.drawable.brain_icon);
                        notifParams.setSmallIcon(R.drawable.notif_wordlogo);
                        break;
                    }

                    case 11:
                    {
                        notifType = NOTIF_DAILY_BONUS;
                        notifParams.setNotifName("bonus");
                        notifParams.setBigViewMessage(R.string.daily_bonus_full);
                        notifParams.setSmallViewMessage(R.string.daily_bonus_reward);
                        notifParams.setLargeIcon(R.drawable.notif_dailybonus);
                        break;
                    }

                    case 25:
                    {
                        if(game.getPuzCompleted()>=game.getTotalPuzzles())
                        {
                            return;
                        }
                        notifType = NOTIF_PUZZLE_PREVIEW;
                        notifParams.setNotifName("new_puzzles");
                        notifParams.setSmallViewMessage(R.string.new_puzzles);
                        notifParams.setBigViewMessage(R.string.new_puzzles_full);
                        notifParams.setActionText(R.string.lets_play_caps);
                        // the new puzzles notif is only tracked, not sent
                    }

                    // Reports the notification name as the not-sent reason: "new_puzzles" for day
                    // 25 and "other" for every unmatched day.
                    default:
                    {
                        Track.trackCounterNative("local", "not_sent", trackDay, notifParams.getNotifName(), "" + type, "" + lastDailyNotif, "" + consOrLapDays, "1", "");
                        Analytics.notifNotSentEventFor(trackDay,""+type,notifParams.getNotifName());
                        return;
                    }
                }
            }
            else
            {
                if(difference<27) {
                    Track.trackCounterNative("local", "not_sent", trackDay, "no_match", "" + type, "", "", "0", "");
                    Log.i("WordPlanet", "NO-NOTIF ::" + ERRORS.L_NO_MATCH + " NOTIF-TYPE :: " + trackDay);
                    Analytics.notifNotSentEventFor(trackDay,""+type,"no_match");
                    return;
                }

                // From day 27 on, a notification goes out every 7 days. Day 41 gives 14 % 14 = 0,
                // the spinner or answer; day 34 gives 7, the answer; day 30 gives 3 and is tracked
                // as no_match.
                difference -= 27;

                if((difference % 14 != 0) && (difference % 14 != 7)) {
                    Track.trackCounterNative("local", "not_sent", trackDay, "no_match", "" + type, "", "", "0", "");
                    Log.i("WordPlanet", "NO-NOTIF ::" + ERRORS.L_NO_MATCH + " NOTIF-TYPE :: " + trackDay);
                    Analytics.notifNotSentEventFor(trackDay,""+type,"no_match");
                    return;
                }

                if (difference % 14 == 0) //first day 0 check for >=7
                {
                    if(!shouldShowSpinnerNotifs)
                    {
                        notifType = NOTIF_COMPASS_HINT;
                        notifParams.setNotifName("answer");

                        final String notifMessage = context.getResources().getString(R.string.compass_full).replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                        notifParams.setSmallViewMessage(notifMessage);
                        notifParams.setBigViewMessage(notifMessage);
                        notifParams.setActionText(R.string.get_hint);
                        notifParams.setSmallIcon(R.drawable.hint);
                        notifParams.setLogo(R.drawable.hint);
                        notifParams.setSmallLayoutId(R.layout.notif_compass_small);
                    }
                    else
                    {
                        notifType = NOTIF_SPINNER;
                        notifParams.setNotifName("spin");
                        notifParams.setBigViewMessage(R.string.spins_ready_full);
                        notifParams.setSmallViewMessage(R.string.spins_ready_full);
                        notifParams.setLargeIcon(R.drawable.notif_spinner_icon);
                    }
                }
                else //first day 7 check for >=13
                {
                    if(game.getPuzCompleted()>=game.getTotalPuzzles())
                    {
                        return;
                    }
                    notifType = NOTIF_COMPASS_HINT;
                    notifParams.setNotifName("answer");

                    final String notifMessage = context.getResources().getString(R.string.compass_full).replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                    notifParams.setSmallViewMessage(notifMessage);
                    notifParams.setBigViewMessage(notifMessage);
                    notifParams.setActionText(R.string.get_hint);
                    notifParams.setSmallIcon(R.drawable.hint);
                    notifParams.setLogo(R.drawable.hint);
                    notifParams.setSmallLayoutId(R.layout.notif_compass_small);
                }
            }
        }

        // ###################### Preparing parameters end ######################



        int imageType = 0;

        // ###################### Image notifications code start ######################

        if(game.getImageNotifsVariant() == 1)
        {
            switch (notifParams.getNotifName())
            {
                case "bonus":
                {
                    imageNotifParams.setCTAText("CLAIM NOW");
                    imageNotifParams.setIconResource(R.drawable.notif_bonus_icon);
                    imageNotifParams.setBackground(R.drawable.notif_bonus_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_bonus_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_bonus_small_text);
                    imageType = 1;
                    break;
                }

                case "spin":
                {
                    imageNotifParams.setCTAText("SPIN TO WIN");
                    imageNotifParams.setIconResource(R.drawable.notif_spinner_icon);
                    imageNotifParams.setBackground(R.drawable.notif_spinner_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_spinner_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_spinner_small_text);
                    imageType = 1;
                    break;
                }

                case "country":
                {
                    imageNotifParams.setCTAText("PLAY NOW");
                    imageNotifParams.setIconResource(R.drawable.notif_country_icon);
                    imageNotifParams.setBackground(R.drawable.notif_country_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_country_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_country_small_text);
                    imageType = 1;
                    break;
                }

                case "hint":
                {
                    imageNotifParams.setCTAText("CLAIM NOW");
                    imageNotifParams.setIconResource(R.drawable.notif_hint_icon);
                    imageNotifParams.setBackground(R.drawable.notif_hint_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_hint_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_hint_small_text);
                    imageType = 1;
                    break;
                }

                case "answer":
                {
                    imageNotifParams.setCTAText("CLAIM NOW");
                    imageNotifParams.setIconResource(R.drawable.notif_answer_icon);
                    imageNotifParams.setBackground(R.drawable.notif_answer_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_answer_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_answer_large_text);
                    imageType = 1;
                    break;
                }
            }
        }
        else if(game.getImageNotifsVariant() == 2)
        {
            // Variant 2 also covers bonus_db, with the image for that reward day. For spin it
            // swaps the text to the "feeling lucky" message, whichever spinner text was chosen
            // above.
            switch (notifParams.getNotifName())
            {
                case "bonus":
                {
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_bonus);
                    imageType = 2;
                    break;
                }

                case "spin":
                {
                    notifParams.setBigViewMessage(R.string.feeling_lucky_full);
                    notifParams.setSmallViewMessage(R.string.feeling_lucky_full);
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_spin);
                    imageType = 2;
                    break;
                }

                case "country":
                {
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_country);
                    imageType = 2;
                    break;
                }

                case "hint":
                {
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_hint);
                    imageType = 2;
                    break;
                }

                case "bonus_db":
                {
                    imageNotifParams.setExpandableImage(getDailyBonusCalendarDrawableResource(nextDailyRewardDay));
                    imageType = 2;
                    break;
                }

                case "answer":
                {
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_answer);
                    imageType = 2;
                    break;
                }

            }
        }

        // ###################### Image notifications code end ######################

        Log.i("WordPlanet","Send notif called");

        // dayType is set only for the calendar kind. sendNotif adds it to the tag ("bonus_db_3"
        // for day 3) and puts it in the click bundle.
        if (nextDailyRewardDay > 0 && notifType == NOTIF_DAILY_BONUS_CALENDAR){
            notifParams.setDayType(""+nextDailyRewardDay);
        }

        // A daily notification that is actually posted updates lastDailyNotif, which starts the
        // 12-hour gap that the next daily alarm checks.
        notifParams.setNewNotif(false);
        sendNotif(imageType, notifParams, imageNotifParams);
    }


    public void onReceive(Context context, Intent intent)
    {

        Log.i("WordPlanet", "Alarm receiver triggered");

        try {
            // Sets the flag that lets logCrashlyticsException forward errors from this point on.
            isCrashlyticsInitSuccessful = true;
        } catch (Exception ex) {
            Log.i("WordPlanet", "Alarm log: Exception while trying to init Crashlytics Fabric: " + ex.getMessage());
        }

        boolean cocosStorageInit;
        try {
            // If storage init throws, the alarm is dropped: no notification, no tracking flush and
            // no exitApp. A false return is only logged, and the code carries on.
            Cocos2dxLocalStorage.setContext(context);
            cocosStorageInit = Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        } catch (Exception ex) {
            logCrashlyticsException(ex);
            Log.i("WordPlanet", "Alarm log: Cocos local storage init failed due to exception: " + ex.getMessage());
            return;
        }

        Log.i("WordPlanet", "Cocos local storage init:" + cocosStorageInit);

        // Stored only after storage init succeeded. Every later helper reads this field rather
        // than the parameter.
        this.context = context;

        try {
            // Each class gets the context before its get() call. A failure is tracked as
            // alarm_init, but the method carries on, so fields after the failing call stay null.
            User.setContext(context);
            Game.setContext(context);
            Quests.setContext(context);
            Flags.setContext(context);
            Track.setContext(context);
            Util.setContext(context);
            Friends.setContext(context);

            game = Game.get();
            quests = Quests.get();
            flags = Flags.get();
            track = Track.get();
            Friends.get();
            Analytics.init(context);
        } catch (Exception e) {
            logCrashlyticsException(e);
            Log.i("WordPlanet", "Exception when attempting to init in alarm");
            Track.trackCounterNative("local", "error", "", "alarm_init", "", "", "", "1", "");
        }

        Bundle info = intent.getExtras();

        // An alarm without extras is tracked as bundle_missing, and the process is still set to
        // exit.
        if (info == null)
        {
            Log.i("WordPlanet", "Alarm triggered without bundle.");
            Track.trackCounterNative("local", "not_sent", "", "bundle_missing", "", "", "", "1", "");
            Analytics.alarmErrorEvent("");
            exitApp();
            return;
        }

        // The "info" extra must hold a JSON object with an integer "type", such as {"type":7}. A
        // missing, malformed or non-integer value goes to the catch, which tracks missing_type,
        // saves and syncs tracking, and schedules the exit.
        String infoStr = info.getString("info");

        try {
            JSONObject infoObject = new JSONObject(infoStr);
            type = infoObject.getInt("type");
        } catch (Exception ex) {
            logCrashlyticsException(ex);
            Log.i("WordPlanet", "Type param missing from bundled info in AlarmReceiver");
            Track.trackCounterNative("local", "not_sent", "", "missing_type", "", "", "", "1", "");
            if (track != null) {
                track.save();
                track.syncTracking();
            }
            Analytics.alarmErrorEvent("");
            exitApp();
            return;
        }

        // This classification only labels the early_or_late tracking below. The handlers work out
        // their own day counts.
        Calendar today = Calendar.getInstance();
        int hour = today.get(Calendar.HOUR_OF_DAY);
        final int lastLogin = game.getLastLogin();
        int consOrLapDays = game.getConsecutiveLogins();
        int currentDay = Util.getDayOfYear();
        int puzComplete = game.getPuzCompleted();
        int totalPuz = game.getTotalPuzzles();

        long lastDailyNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();

        int difference = 0;
        boolean consecutive = false;

        if (lastLogin == 0 || lastLogin == currentDay || lastLogin == currentDay-1 )
        {
            consecutive = true;
        }

        difference = currentDay -lastLogin-1;

        // Reset on every broadcast, so test mode depends only on the current testDays value.
        inTestMode = false;
        if(testDays != -1)
        {
            inTestMode = true;
            consecutive = testCurPlayer;
            consOrLapDays = testDays;
            difference = testDays;
        }

        String trackDay = "L"+difference;

        if(consecutive)
        {
            trackDay = "C"+consOrLapDays;
        }


        // The quiet-hours branch, and the case where every puzzle is done outside test mode, end
        // without saving tracking or scheduling exitApp.
        if ((hour >= 23 || hour < 7) && !inTestMode)
        {
            Log.i("WordPlanet", "NO-NOTIF :: " + ERRORS.EARLY_OR_LATE);
            Track.trackCounterNative("local", "not_sent", trackDay, "early_or_late", "" + type, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
            Analytics.notifNotSentEventFor(trackDay,""+type,"early_or_late");
        }
        else if(puzComplete<totalPuz || inTestMode)
        {
            // Logged for every dispatched alarm, before the handler decides whether anything is
            // sent.
            Analytics.alarmEvent(""+type);
            if(type==3) {
                handleAlarmAfter(type);
            }
            else if(type==7)
            {
                handleDailyPuzzleNotif(type);
            }
            else if(type==8)
            {
                handleDailyPuzzleExpiryNotif(type);
            }
            else if(type==9) {
                handleDailyQuestNotif(type);
            }
            else if(type==10)
            {
                // Returns before its 50 s delay ends. exitApp waits 120 s, so the delayed notif
                // gets to run.
                handleEventNotif(type);
            }
            else if(type==11)
            {
                handleEventEndNotif(type);
            }
            else if(type==12 || type==13)
            {
                handleEventExpireNotif(type);
            }
            else {
                handleDailyNotif(type);
            }

            // Runs right after the handler returns. For type 10, the delayed event send happens
            // after this save and sync.
            if (track != null) {
                track.save();
                track.syncTracking();
            }

            exitApp();
        }
    }


    /**
     * Applies the same 12-hour test as handleDailyNotif and records a sent_recently counter
     * labelled with the plain streak count instead of a "C" or "L" day.
     */
    private boolean wasSentRecently(int type)
    {
        boolean sentRecently = false;

        final int consOrLapDays = game.getConsecutiveLogins();

        long lastDailyNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();

        long curTimestamp = Util.getCurrentTimestamp();

        long diff = curTimestamp - lastDailyNotif;

        sentRecently = diff < 43200L; // 12 hours

        if(sentRecently)
        {
            Track.trackCounterNative("local", "not_sent", ""+consOrLapDays, "sent_recently", "" + type, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
        }

        return sentRecently;
    }


    /**
     * Rebuilds handleDailyNotif's label on its own. With last login 360 and today 5, the count
     * wraps to 9 and the label is "L9"; with last login 4 and today 5, the count is 0 and the
     * label is "C" plus the streak.
     */
    private String getTrackDay()
    {
        String trackDay = "";

        boolean consecutive = false;

        final int lastLogin = game.getLastLogin();
        int consOrLapDays = game.getConsecutiveLogins();

        int difference = 0;

        int currentDay = Util.getDayOfYear();

        difference = currentDay - lastLogin-1;

        if(difference < 0)
        {difference+=365;}

        if (lastLogin == 0 || lastLogin == currentDay || lastLogin == currentDay-1 || difference == 0)
        {
            consecutive = true;
        }

        //overriding for testing
        if(inTestMode)
        {
            difference = testDays;
            consecutive = testCurPlayer;
            consOrLapDays = difference;
        }


        if(consecutive)
        {
            trackDay = "C"+consOrLapDays;
        }
        else
        {
            trackDay = "L"+difference;
        }

        return trackDay;
    }


    // Compares the new notif with the ones already shown, using the remote priority string "name-name:priority-priority"
    private boolean shouldSendNotif(NotificationManager notificationManager, String newTag, String trackDay)
    {
        // Runs only on API 23 and later, where the app can list its own active notifications;
        // older devices post every notification. The remote string pairs names with integers by
        // position, such as "bonus-spin-hint:1-2-3", so each name needs a number in the same
        // position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications.length == 0) {
                return true;
            }

            String notifsPriority = game.getNotifsPriority();
            if (notifsPriority == null) {
                Log.d("WordPlanet", "notif log: notif priority string is null");
                return true;
            }

            String[] priorityArray = notifsPriority.split(":");
            if (priorityArray.length != 2) {
                Log.d("WordPlanet", "notif log: notifPriorityArray is not of length 2");
                return true;
            }

            String[] notifNames = priorityArray[0].split("-");
            String[] notifPriorities = priorityArray[1].split("-");
            HashMap<String, Integer> priorityMap = new HashMap<>();
            for (int i = 0; i < notifNames.length; i++) {
                priorityMap.put(notifNames[i], Integer.parseInt(notifPriorities[i]));
                Log.d("WordPlanet", "notif log: " + notifNames[i] + " : " + Integer.parseInt(notifPriorities[i]));
            }

            for (StatusBarNotification activeNotification : activeNotifications) {
                String existingTag = activeNotification.getTag();
                // An active notification without a tag ends the comparison at once and allows the
                // send, so any notifications later in the array are never compared.
                if (existingTag == null) {
                    Log.d("WordPlanet", "notif log: existing tag " + existingTag + " is null");
                    return true;
                }

                // A lower number wins. New "spin" (2) against shown "bonus" (1) is refused. New
                // "bonus" against shown "spin" cancels spin, and equal numbers replace. Pairs with
                // a name outside the string are skipped. A refusal after earlier cancellations
                // still returns false, so those earlier notifications stay cancelled.
                if (priorityMap.containsKey(newTag) && priorityMap.containsKey(existingTag)) {
                    int existingPriority = priorityMap.get(existingTag);
                    int newPriority = priorityMap.get(newTag);

                    if (newPriority > existingPriority) {
                        Track.trackCounterNative("local", "not_sent", trackDay, newTag, "low_priority", existingTag, "", "1", "");
                        Log.d("WordPlanet", "notif log: New notif " + newTag + " will not be sent, due to lower priority than " + existingTag);
                        return false;
                    }

                    if (newPriority == existingPriority) {
                        Track.trackCounterNative("local", "replaced", trackDay, existingTag, "sent_earlier", newTag, "", "1", "");
                        Log.d("WordPlanet", "notif log: New notif " + newTag + " will replace notif of same priority " + existingTag);
                        // The tag together with the fixed id 10009 identifies the notification
                        // that sendNotif posted for that name.
                        notificationManager.cancel(existingTag, 10009);
                        MachineLearningData.incMLData(Util.fromUnderscoreCaseToCamelCase(existingTag) + "NotifReplace");
                    } else {
                        Track.trackCounterNative("local", "replaced", trackDay, existingTag, "low_priority", newTag, "", "1", "");
                        Log.d("WordPlanet", "notif log: New notif " + newTag + " will replace notif " + existingTag);
                        notificationManager.cancel(existingTag, 10009);
                        MachineLearningData.incMLData(Util.fromUnderscoreCaseToCamelCase(existingTag) + "NotifReplace");
                    }
                } else {
                    Log.d("WordPlanet", "notif log: " + newTag + priorityMap.containsKey(newTag) + " or " + existingTag + priorityMap.containsKey(existingTag) + " priority does not exist");
                }
            }
        }
        return true;
    }


    private boolean sendNotif(int imageType, NotificationParams notifParams, GenericImageNotificationParams imageNotifParams)
    {
        // Runs the filters in order: app open, daily cap, running event. Then it builds the
        // notification, checks priority, and finally posts and records it. It returns true only
        // when notify was called, which is what handleEventNotif's counter relies on.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists is allowed. The user's importance setting for it
        // is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(Constants.NOTIFICATION_CHANNEL, "Word Planet", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        textOrImage = "text";
        testNotifType = 0;

         // The spinner counts as an image notification even when imageType is 0.
         if(imageType==1 || notifType==NOTIF_SPINNER) {
            textOrImage = "image";
            testNotifType = 1;
        }
         if(imageType==2)
         {
             textOrImage = "expandable";
             testNotifType = 1;
         }

        String trackDay = notifParams.getTrackDay();
        String tag = notifParams.getNotifName();
        int alarmNo = notifParams.getAlarmNo();

        // Calendar notifications get a tag per reward day, such as "bonus_db_3". Priority lookups
        // and the machine-learning counters then use that longer name.
        if(tag=="bonus_db")
        {
            tag = tag + "_" + notifParams.getDayType();
        }



        if(!inTestMode) {
            // Nothing is sent while the app is in the foreground. A paused app still gets
            // notifications.
            if (appLive && !appPaused) {
                Log.i("WordPlanet", "NotifLog:  Not sending notif as the app is open");
                Track.trackCounterNative("local", "not_sent", trackDay, tag, "app_open", textOrImage, "", "1", "");
                return false;
            }
        }

        // Blocked notifications are still posted; the block is only recorded in the sent tracking
        // call.
        String sysBlocked = "not_blocked";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationManager!=null) {
            if (!notificationManager.areNotificationsEnabled() ){
                Log.d("WordPlanet", "NotifLog: System notification status - blocked in this device :'-(");
                sysBlocked = "blocked";
            }
        }


        // The all-notification cap applies in test mode too. Its counter is raised only after a
        // notification is actually posted.
        if(isDailyNotifLimitReached()) {
            Track.trackCounterNative("local", "not_sent", trackDay, tag, "limit_reached", textOrImage, "", "1", "");
            return false;
        }

        // While an event is running only event and daily bonus calendar notifs are sent
        if (Event.load() && Event.isUserPutInLeaderboard()) {
            // The end time is stored in seconds. It is cast to long before multiplying, because a
            // value such as 1,700,000,000 s times 1000 would overflow an int. An end of 0 turns
            // the filter off.
            long eventEnd = (long)Event.getEventEndTimestamp() * 1000;
            if (eventEnd != 0 && Util.getCurrentTimestampMs() < eventEnd) {
                boolean is_event_type= false;
                int[] event_types={AlarmReceiver.NOTIF_EVENT_CAN_OVERTAKE,AlarmReceiver.NOTIF_EVENT_CLOSE_PODIUM,AlarmReceiver.NOTIF_EVENT_EXPIRE,AlarmReceiver.NOTIF_EVENT_OVER,AlarmReceiver.NOTIF_EVENT_OVERTAKE,AlarmReceiver.NOTIF_EVENT_PODIUM,AlarmReceiver.NOTIF_DAILY_BONUS_CALENDAR};
                for (int event_type: event_types)
                {
                    if (AlarmReceiver.notifType == event_type)
                    {
                        is_event_type = true;
                        break;
                    }
                }

                if (is_event_type==false) {
                    Track.trackCounterNative("local", "not_sent", trackDay, tag, "event_running", textOrImage, "", "1", "");
                    Log.d("WordPlanet", "NotifLog: notif limit: event running, not sending any other notifs");
                    return false;
                }
            }
        }



        Intent intent = new Intent(context, AppActivity.class);
        // With SINGLE_TOP, a tap reuses the activity when it is already on top, and the extras
        // arrive as a new intent rather than a fresh launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("from", "local");
        Log.i("WordPlanet","Track day:"+trackDay);
        bundle.putString("day", trackDay);
        bundle.putString("notifName", tag);
        bundle.putString("alarmNo",""+alarmNo);
        bundle.putString("textOrImage",textOrImage);
        bundle.putString("dayType", notifParams.getDayType());

        intent.putExtras(bundle);

        // Set before the priority check, so it can describe a notification that shouldSendNotif
        // then refuses.
        lastNotifBundle = bundle;

        Log.i("WordPlanet", "Click tracking - on send:" + trackDay + ":" + tag + ":" + alarmNo + ":" + textOrImage + ":"+testNotifType+":"+notifType+":"+notifParams.getDayType());


        // The request code changes every second. FLAG_UPDATE_CURRENT then replaces extras only on
        // a pending intent made in the same second, so earlier notifications keep their own
        // bundles.
        int requestCode = (int)Util.getCurrentTimestamp();

        PendingIntent pendingIntent = PendingIntent.getActivity(context,requestCode,intent, PendingIntent.FLAG_UPDATE_CURRENT);


        String notifTitle = notifParams.getTitle();
        String bigViewMessage = notifParams.getBigViewMessage();
        String smallViewMessage = notifParams.getSmallViewMessage();
        String actionText = notifParams.getActionText();
        Bitmap largeIcon = notifParams.getLargeIcon();
        Bitmap smallIcon = notifParams.getSmallIcon();
        Bitmap logoIcon = notifParams.getLogo();
        int smallLayoutId = notifParams.getSmallLayoutId();

        Notification notification = null;

        // Only expandable notifications use the big message. Image notifications get the small
        // message in both places, and the plain path passes both messages to getNotif.
        if(imageType==2)
        {
            Log.d("WordPlanet","NotifLog - expandable notif");
            notification = expandableNotif(pendingIntent,notifTitle,bigViewMessage,largeIcon,imageNotifParams.getExpandableImage());
        }
        else if(imageType==1)
        {

            Log.d("WordPlanet","NotifLog - image notif");

            notification = imageNotif(pendingIntent,notifTitle,smallViewMessage,smallViewMessage,largeIcon,imageNotifParams.generateBigView(), imageNotifParams.generateSmallView());
        }
        else
        {
            Log.d("WordPlanet","NotifLog - general notif");
            notification = getNotif(pendingIntent, notifTitle, smallViewMessage, bigViewMessage, largeIcon, smallIcon, actionText, notifType, smallLayoutId, null, logoIcon);
        }

        // Priority is checked only after building, so a refused notification is still built and
        // may have changed textOrImage.
        boolean sendNotif = shouldSendNotif(notificationManager, tag, trackDay);

        if (!sendNotif) {
            return false;
        }

        // Together with the tag, this fixed id gives one slot per notification name: posting the
        // same tag again replaces the one shown.
        int notifID = 10009;

        Log.d("WordPlanet", "NotifLog: New notif " + tag + " will be sent");

        setNotifTriggered(notifType, context);

        notificationManager.notify(tag, notifID, notification);

        incDailyNotifSent();

        MachineLearningData.incMLData(Util.fromUnderscoreCaseToCamelCase(tag)+"NotifSent");

        long timestamp = Util.getCurrentTimestamp();

        // Only notifications from the daily path, where isNewNotif is false, move lastDailyNotif.
        // Bonus-word notifications leave it alone.
        if(!notifParams.isNewNotif())
        {
            Log.i("WordPlanet","isNewNotif is false");
            /* Tracking start */
            try {
                flags.setLastDailyNotif(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* Tracking end */
        }

        // Saves the flags changed above so the next alarm's 12-hour check can read them.
        flags.save("alarm");
        Track.trackCounterNative("local", "sent", trackDay, tag, "" + alarmNo, textOrImage, sysBlocked, "1", "");
        Analytics.notifSentEventFor(trackDay, "" + alarmNo, tag, textOrImage);

        return true;

    }

    /**
     * Uses the same date-keyed scheme as the event counter, but under "notifsLimitPrefs". A stored
     * earlier date with 4 sends restarts at 0 and saves 1 with today's date.
     */
    private void incDailyNotifSent()
    {
        SharedPreferences preferences =
                context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
        int times_sent = preferences.getInt("times_sent", -1);
        String date_sent = preferences.getString("date_sent","01/01/2000");
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
        String todaysDate = simpleDateFormat.format(calendar.getTime());
        if (!date_sent.equals(todaysDate)) {//new day
            times_sent = 0;
        }
        times_sent++;

        Log.d("WordPlanet", "NotifLog: notif limit: times sent on " + todaysDate + " is " + times_sent);
        preferences.edit().putString("date_sent",todaysDate).putInt("times_sent",times_sent).apply();
    }

    /**
     * The cap is compared only against a count stored under today's date. With a cap of 3, sends
     * are allowed at stored counts 0, 1 and 2 (or none yet), and a count of 3 blocks until the
     * date changes.
     */
    private boolean isDailyNotifLimitReached()
    {
        SharedPreferences preferences =
                context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
        int times_sent = preferences.getInt("times_sent", -1);
        String date_sent = preferences.getString("date_sent","01/01/2000");
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
        String todaysDate = simpleDateFormat.format(calendar.getTime());

        if (times_sent >= game.getAllNotificationCap() && date_sent.equals(todaysDate)) {
            Log.d("WordPlanet", "NotifLog: notif limit: times sent on " + date_sent + " is " + times_sent+", limit reached");
            return true;
        }
        return false;
    }


    private Notification imageNotif(PendingIntent pendingIntent, String title, String description, final String bigMessage, Bitmap largeIcon, RemoteViews bigContentView, RemoteViews smallContentView)
    {

        Notification notification = null;

        // Below Jelly Bean, custom expanded views are not supported, so the plain builder is used
        // and the notification is labelled text.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
        {
            textOrImage = "text";
            notification = commonNotif(pendingIntent,title,description,largeIcon);
        }
        else
        {
            textOrImage = "image";

            // Uses the platform builder rather than the compat one, so the custom views can be
            // attached directly.
            Notification.Builder notificationBuilder =
                    new Notification.Builder(context).setContentTitle(title).setContentText(description).setContentIntent(pendingIntent).
                            setAutoCancel(true).setLargeIcon(largeIcon).setSmallIcon(R.mipmap.icon_notif);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(Constants.NOTIFICATION_CHANNEL);
            }

            if(smallContentView!=null)
            {
                // The custom collapsed layout replaces the standard title and text; a null view
                // leaves the standard layout.
                notificationBuilder.setContent(smallContentView);
            }

            notification = notificationBuilder.build();

            if (bigContentView!=null) {
                // Set after build() on the notification's public field that holds the expanded
                // layout shown when the user expands it.
                notification.bigContentView = bigContentView;
            }
        }

        return notification;
    }
}
