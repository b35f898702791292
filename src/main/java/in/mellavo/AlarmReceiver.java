/*
 * Turns scheduled alarm broadcasts into game notifications. onReceive loads the shared game state,
 * reads a type code from the "info" JSON extra and, between 07:00 and 22:59 or in test mode, calls
 * one handler per type. Each handler sets the static notifType, fills NotificationParams and
 * GenericImageNotificationParams, and calls sendNotif. sendNotif applies the foreground,
 * daily-cap, running-event and priority gates, builds a plain, custom-view or big-picture
 * notification and posts it by tag. Static fields carry state between alarms and the running app,
 * and exitApp may end the process two minutes later when the app is not live.
 */
package in.mellavo;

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

import in.crossword.wordplanet.NotificationParams;
import in.crossword.wordplanet.R;
import in.mellavo.common.Analytics;
import in.mellavo.common.Friends;
import in.mellavo.common.PSUtil;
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

/*
This will receive alarm intents, construct notifications and fire them
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Style label of the most recent notification: "text", "image" or "expandable". sendNotif
     * writes it before building, and each builder overwrites it with the style it actually
     * produced. It is then sent in the click bundle and in the "sent" tracking, so those two may
     * disagree when a builder falls back.
     */
    public static String textOrImage = "image";
    /**
     * Reset to false at the start of every onReceive and set to true only when testDays is not -1.
     * While true, the hour window, the recency checks, the foreground check, the
     * all-puzzles-completed check and the per-type enable flags are skipped, and the player state
     * is replaced by the test values.
     */
    public static boolean inTestMode = false;
    /**
     * Delay, in milliseconds, before exitApp checks appLive again and may end the process: 2 × 60
     * × 1000 = 120000, i.e. two minutes.
     */
    private static final int APP_STOP_INTERVAL = 2 * 60 * 1000;
    private static final int APP_STOP_INTERVAL_EVENT = 2 * 60 * 1000;
    /**
     * A value of -1 turns test mode off. Any other value is used both as the lapsed-day count and
     * as the consecutive-login count, so one number drives both the "C" and the "L" schedules.
     */
    public static int testDays = -1;
    /**
     * In test mode, picks the current-player branch (true) or the lapsed-player branch (false), in
     * place of the value derived from the last-login day.
     */
    public static boolean testCurPlayer = false;
    /**
     * Static NOTIF_* code of the notification being prepared. Handlers must set it before calling
     * sendNotif, because sendNotif reads it for the spinner-as-image label, the running-event
     * allow list, the type switch in getNotif and setNotifTriggered.
     */
    public static int notifType = 0;
    /**
     * Extras bundle built for the most recent notification attempt. It is assigned before the
     * priority check, so it can hold a notification that was never posted.
     */
    public static Bundle lastNotifBundle;
    /**
     * Mirrors textOrImage as a number: 1 for image or expandable, 0 for plain. It is only logged
     * alongside the click-tracking line.
     */
    public static int testNotifType = 1;
    /**
     * Set from outside through setAppLive and setAppPaused. sendNotif holds back while the app is
     * live and not paused, and exitApp only ends the process while appLive is false.
     */
    private static boolean appLive = false;
    private static boolean appPaused = false;
    /**
     * Notification kinds compared with notifType. They are a separate numbering from the alarm
     * type codes switched on in onReceive, although handleDailyNotif compares its alarm id with
     * NOTIF_DAILY_BONUS (2).
     */
    private static final int NOTIF_ORDINARY = 0;
    private static final int NOTIF_PUZZLE_PREVIEW = 1;
    private static final int NOTIF_DAILY_BONUS = 2;
    private static final int NOTIF_INVITE_FRIENDS = 3;
    private static final int NOTIF_SPINNER = 4;
    private static final int NOTIF_HINT = 5;
    private static final int NOTIF_COMPASS_HINT = 6;
    private static final int NOTIF_BONUS_WORDS = 7;
    private static final int NOTIF_DAILY_CHALLENGE = 10;
    private static final int NOTIF_DAILY_CHALLENGE_EXPIRY = 11;
    private static final int NOTIF_BONUS_WORDS_FULL = 8;
    private static final int NOTIF_DAILY_BONUS_CALENDAR = 18;
    private static final int NOTIF_DAILY_QUEST = 9;
    private static final int NOTIF_EVENT_PODIUM = 12;
    private static final int NOTIF_EVENT_CLOSE_PODIUM = 13;
    private static final int NOTIF_EVENT_OVERTAKE = 14;
    private static final int NOTIF_EVENT_CAN_OVERTAKE = 15;
    private static final int NOTIF_EVENT_OVER = 16;
    private static final int NOTIF_EVENT_EXPIRE = 17;
    /**
     * Loaded in onReceive from the process-wide singletons. If that setup throws, they stay null
     * and later calls on them will fail.
     */
    private Game game = null;
    private Quests quests = null;
    private Flags flags = null;
    private Track track = null;
    /**
     * Taken from the alarm's "info" JSON in onReceive.
     */
    private int type = NOTIF_ORDINARY;
    /**
     * Assigned in onReceive before any handler runs. Every RemoteViews, builder, resource and
     * preferences call here depends on it.
     */
    private Context context = null;
    /**
     * Gates logCrashlyticsException, so exceptions are forwarded to Analytics only after onReceive
     * has set this to true.
     */
    private boolean isCrashlyticsInitSuccessful = false;

    public AlarmReceiver() {

    }

    /**
     * Plain notification on the shared channel: title, one line of text, the click intent, a large
     * icon, the app's small icon, auto-cancel and a shown timestamp. It resets the style globals
     * to "text"/0, so every fallback into it is reported as a text notification.
     */
    private Notification commonNotif(PendingIntent pendingIntent, String title, String message, Bitmap icon) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL);

        builder.setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setLargeIcon(icon)
                .setSmallIcon(R.mipmap.icon_notif).setAutoCancel(true).setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        // The builder already receives the channel id in its constructor. Setting it again only on
        // Android O and later keeps the call off older APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }

        Notification notification = builder.build();
        textOrImage = "text";
        testNotifType = 0;
        return notification;
    }

    /**
     * Schedules a one-shot Timer rather than exiting at once, so the handlers and the tracking
     * sync get two minutes to finish. Each call creates its own Timer thread.
     */
    private void exitApp() {

        Log.i("WordPlanet", "exit application :: appLive: " + appLive);
        /* Exit the application after an interval */

        if (!appLive) {
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               try {
                                   // Checked again inside the task because the app may have been
                                   // opened during the two-minute wait. In that case the process
                                   // is left running.
                                   if (!appLive) {
                                       System.exit(0);
                                   }
                               } catch (Exception e) {
                                   logCrashlyticsException(e);
                               }
                               // Ends the timer's thread once the app stays open.
                               t.cancel();
                           }
                       }
            ,
            APP_STOP_INTERVAL
            );
        }
    }

    /**
     * Big-picture notification. The collapsed view shows the title, the message and the large
     * icon; the expanded view shows the drawable resId decoded to a bitmap at the full resource
     * size.
     */
    private Notification expandableNotif(PendingIntent pendingIntent, String title, String message, Bitmap icon, int resId) {

        Bitmap expandImage = BitmapFactory.decodeResource(context.getResources(), resId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL);

        builder.setContentTitle(title).setContentText(message).setContentIntent(pendingIntent).setLargeIcon(icon)
                .setSmallIcon(R.mipmap.icon_notif)
                .setAutoCancel(true).setWhen(System.currentTimeMillis()).setShowWhen(true);

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigPicture(expandImage);

        builder.setStyle(bigPictureStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }

        Notification notification = builder.build();
        // Overrides the "expandable" label sendNotif already set, which keeps the tracking
        // consistent when this builder is reached through variant 2.
        textOrImage = "expandable";
        testNotifType = 0;
        return notification;
    }

    /*
    Construct a compass notification
     */
    private Notification getCompassNotif(PendingIntent pendingIntent, String title, String smallMessage, String bigMessage, Bitmap icon, String actionText) {
        /*
        Construct the big view first
         */
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_compass);
        /* Text */
        bigView.setTextViewText(R.id.notif_msg, bigMessage);
        // The action button and the message both take their text from the arguments. The button
        // gets the same PendingIntent as the notification body, so tapping either one opens the
        // app with the same tracking extras.
        bigView.setTextViewText(R.id.lets_play, actionText);
        bigView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);

        /* Preview image */
        bigView.setImageViewBitmap(R.id.notif_preview, icon);

        // The collapsed layout repeats the button with the short message. imageNotif receives
        // smallMessage for both of its text fields, so the long message appears only inside the
        // custom big view.
        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notif_compass_small);
        smallView.setTextViewText(R.id.notif_msg, smallMessage);
        smallView.setTextViewText(R.id.lets_play, actionText);
        smallView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);

        return imageNotif(pendingIntent, title, smallMessage, smallMessage, icon, bigView, smallView);

    }

    /**
     * Maps the next daily-reward day to its calendar banner. Days 1 to 7 each have their own
     * drawable; every other value, including 0, negatives and 8 or more, uses the 8-and-above
     * image. For example, 3 gives daily_bonus_notif_3 and 9 gives daily_bonus_notif_8_above.
     */
    private int getDailyBonusCalendarDrawableResource(int rewardDay) {
        Log.d("WordPlanet", "Daily bonus reward day is->" + rewardDay);
        int res;
        switch (rewardDay) {
            case 1:
                res = R.drawable.daily_bonus_notif_1;
                break;

            case 2:
                res = R.drawable.daily_bonus_notif_2;
                break;

            case 3:
                res = R.drawable.daily_bonus_notif_3;
                break;

            case 4:
                res = R.drawable.daily_bonus_notif_4;
                break;

            case 5:
                res = R.drawable.daily_bonus_notif_5;
                break;

            case 6:
                res = R.drawable.daily_bonus_notif_6;
                break;

            case 7:
                res = R.drawable.daily_bonus_notif_7;
                break;

            default:
                res = R.drawable.daily_bonus_notif_8_above;
                break;
        }

        return res;
    }

    /**
     * Text counterpart of the banner mapping, using the same day ranges. Days 1 to 7 get their own
     * string and any other day gets the generic daily-bonus text, so a reward day of 12 reads the
     * same as day 8.
     */
    private String getDailyBonusCalendarText(int rewardDay) {
        String result;
        Log.d("WordPlanet", "Daily bonus reward day is->" + rewardDay);
        switch (rewardDay) {
            case 1:
                result = context.getResources().getString(R.string.daily_bonus_day1);
                break;

            case 2:
                result = context.getResources().getString(R.string.daily_bonus_day2);
                break;

            case 3:
                result = context.getResources().getString(R.string.daily_bonus_day3);
                break;

            case 4:
                result = context.getResources().getString(R.string.daily_bonus_day4);
                break;

            case 5:
                result = context.getResources().getString(R.string.daily_bonus_day5);
                break;

            case 6:
                result = context.getResources().getString(R.string.daily_bonus_day6);
                break;

            case 7:
                result = context.getResources().getString(R.string.daily_bonus_day7);
                break;

            default:
                result = context.getResources().getString(R.string.daily_bonus_generic);
                break;
        }

        return result;
    }

    /**
     * Custom daily-bonus layout. The big view carries only the button text and the preview image,
     * and the message text appears only in the small view.
     */
    private Notification getDailyBonusNotif(PendingIntent pendingIntent, String title, String message, Bitmap icon, String actionText) {
        /*
        Construct the big view first
         */
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_dailybonus);
        /* Text */
        bigView.setTextViewText(R.id.lets_play, actionText);
        /* Preview image */
        bigView.setImageViewBitmap(R.id.notif_preview, icon);

        bigView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);

        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notif_small);
        smallView.setTextViewText(R.id.notif_msg, message);
        smallView.setTextViewText(R.id.lets_play, actionText);
        smallView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);


        return imageNotif(pendingIntent, title, message, message, icon, bigView, smallView);

    }

    /**
     * Builds a four-avatar invite layout. The first friend bitmap is also used as the small view's
     * icon.
     */
    private Notification getInviteFriendsNotif(PendingIntent pendingIntent, String title, String
            message, String bigMessage, Bitmap icon,
                                               String actionText, Bitmap[] friends) {
        Log.i("WordPlanet", "textOrImage is  " + textOrImage);

        // The custom layout needs exactly four avatars, so any other count, a null array or a
        // "text" style label falls back to the plain builder. getNotif sets textOrImage to "text"
        // and passes a null friends array before calling here, so that path takes the plain
        // fallback.
        if (friends == null || friends.length != 4 || textOrImage.equals("text")) {
            Log.i("WordPlanet", "Invalid friend image info");
            return commonNotif(pendingIntent, title, message, icon);
        }

        /* Construct the big view first */
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_invitefriends);
        /* Text */
        bigView.setTextViewText(R.id.invite_msg, bigMessage);
        bigView.setTextViewText(R.id.invite, actionText);
        bigView.setOnClickPendingIntent(R.id.invite, pendingIntent);

        /* Friend images */
        bigView.setImageViewBitmap(R.id.friend_0, friends[0]);
        bigView.setImageViewBitmap(R.id.friend_1, friends[1]);
        bigView.setImageViewBitmap(R.id.friend_2, friends[2]);
        bigView.setImageViewBitmap(R.id.friend_3, friends[3]);

        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notif_small);
        smallView.setTextViewText(R.id.notif_msg, message);
        smallView.setTextViewText(R.id.lets_play, actionText);
        smallView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);
        smallView.setImageViewBitmap(R.id.notif_icon, friends[0]);

        return imageNotif(pendingIntent, title, message, message, icon, bigView, smallView);
    }

    /*
    Builds the notification based on type
     */
    private Notification getNotif(PendingIntent pendingIntent, String title, String message, String bigMessage,
                                  Bitmap icon, Bitmap smallIcon, String actionText, int type, int smallLayoutId,
                                  Bitmap[] friends, Bitmap logo) {
        // Chooses the builder for variant 0. If the version code stored at the last app open
        // differs from the installed one, the type is ignored and a plain notification is built
        // with bigMessage and smallIcon. Note that smallIcon may be null when the handler set
        // none.
        Notification notification = null;
        if (game.getAppOpenVersion() != Util.getVersionCode()) {
            /* Ignore notif type and return ordinary notif */
            notification = commonNotif(pendingIntent, title, bigMessage, smallIcon);
        } else {
            // Of the kinds here, only NOTIF_INVITE_FRIENDS has its own builder. Every other type,
            // including spinner, hint and daily bonus, becomes a plain notification that shows the
            // big-view message with the large icon.
            switch (type) {
                case NOTIF_INVITE_FRIENDS:
                    textOrImage = "text";
                    notification = getInviteFriendsNotif(pendingIntent, title, message, bigMessage, icon, actionText, friends);
                    break;

                default:
                    textOrImage = "text";

                    notification = commonNotif(pendingIntent, title, bigMessage, icon);
                    break;
            }
        }

        return notification;
    }

    /**
     * Builds both custom views from one set of params. The big view reuses the daily-bonus layout
     * for its message, banner and icon. The small view's layout is given by the caller, and the
     * result goes to imageNotif.
     */
    private Notification getNotification(PendingIntent pendingIntent, String title, String messageSmallView, String messageBigView, Bitmap bannerImageIcon, Bitmap smallIcon, String actionText, int curnotifType, int smallLayoutResource, Bitmap icon) {

        /*
        Construct the big view first
         */
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_dailybonus);
        /* Text */
        bigView.setTextViewText(R.id.notif_msg, messageBigView);
        bigView.setTextViewText(R.id.lets_play, actionText);
        bigView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);
        /* Preview image */
        bigView.setImageViewBitmap(R.id.notif_preview, bannerImageIcon);
        /* Icon image */
        bigView.setImageViewBitmap(R.id.notif_icon, icon);
        /*
        Construct small view next
        */
        if (smallIcon == null) {
            // When no small icon is given, the collapsed view falls back to the banner image, so
            // the notif_icon slot is never handed a null bitmap from here.
            smallIcon = bannerImageIcon;
        }

        /*
        Construct the small view
         */
        RemoteViews smallView = new RemoteViews(context.getPackageName(), smallLayoutResource);
        smallView.setTextViewText(R.id.notif_msg, messageSmallView);
        smallView.setTextViewText(R.id.lets_play, actionText);
        smallView.setOnClickPendingIntent(R.id.lets_play, pendingIntent);
        smallView.setImageViewBitmap(R.id.notif_icon, smallIcon);

        return imageNotif(pendingIntent, title, messageSmallView, messageBigView, bannerImageIcon, bigView, smallView);
    }

    /*
    Constructs a spinner notification
     */
    private Notification getSpinnerNotif(PendingIntent pendingIntent,
                                         String title, String message, Bitmap icon) {
        // The spinner layouts are used without filling any text or images here, so whatever they
        // show comes from the layout resources themselves.
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notif_spinner_large);
        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notif_spinner);
        return imageNotif(pendingIntent, title, message, message, icon, bigView, smallView);
    }

    /**
     * Builds the tracking day label: "C" plus the consecutive logins for a current player, or "L"
     * plus the lapsed days. For example, a last login on day 100 checked on day 103 gives 103 −
     * 100 − 1 = 2 and the label "L2".
     */
    private String getTrackDay() {
        int lastLogin = game.getLastLogin();
        int consecutiveLogins = game.getConsecutiveLogins();
        int curDay = Util.getDayOfYear();

        int lapsedDays = curDay - lastLogin - 1;
        // Adds a year when the day-of-year wraps. A last login on day 364 checked on day 2 gives 2
        // − 364 − 1 = −363, and adding 365 gives 2 lapsed days.
        if (lapsedDays < 0)
            lapsedDays += 365;

        // A last-login day of 0 is treated as a current player. The lapsedDays == 0 term catches a
        // login on the last day of the year seen on day 1: 1 − 365 − 1 + 365 = 0.
        boolean curPlayer = (lastLogin == 0) || (lastLogin == curDay) || (lastLogin == curDay - 1) || (lapsedDays == 0);
        if (inTestMode) {
            curPlayer = testCurPlayer;
            lapsedDays = testDays;
            consecutiveLogins = testDays;
        }

        return curPlayer ? "C" + consecutiveLogins : "L" + lapsedDays;
    }

    /**
     * Bonus-word jar notification for alarm type 3. The same text is used for both views, and it
     * depends on whether the jar is full. It is marked as a new notif, so sending it does not
     * update the daily-notif timestamp.
     */
    private void handleAlarmAfter(int id) {
        Log.i("WordPlanet", "Handling alarm after " + id);

        boolean isBonusJarFull = game.isBonusJarFull();

        NotificationParams notificationParams = new NotificationParams(context);

        notificationParams.setTitle(R.string.game_name);

        if (!isBonusJarFull) {
            notificationParams.setSmallViewMessage(R.string.bonus_word_notif_start_filling);
            notificationParams.setBigViewMessage(R.string.bonus_word_notif_start_filling);
        } else {
            notificationParams.setSmallViewMessage(R.string.bonus_word_notif_collect_now);
            notificationParams.setBigViewMessage(R.string.bonus_word_notif_collect_now);

        }
        notificationParams.setActionText(R.string.getBonus);
        notificationParams.setLargeIcon(R.drawable.compass_word);
        notificationParams.setSmallIcon(R.drawable.notif_game_icon);
        notificationParams.setLogo(R.drawable.notif_game_icon);
        // Set before the jar check, then replaced when the jar is full. The notification name and
        // the type change together, which keeps the tracking tag and setNotifTriggered in step.
        notifType = NOTIF_BONUS_WORDS;
        notificationParams.setSmallLayoutId(R.layout.notif_small);
        notificationParams.setTrackDay(getTrackDay());
        notificationParams.setNewNotif(true);
        notificationParams.setAlarmNo(id);
        notificationParams.setNotifName("bonus_word");

        if (isBonusJarFull) {
            notificationParams.setNotifName("bonus_word_full");
            notifType = NOTIF_BONUS_WORDS_FULL;
        }


        GenericImageNotificationParams genericImageParams = new GenericImageNotificationParams(context);
        int notifVariant = 0;
        int notifPictureVariant = game.getImageNotifsVariant();

        // Picture variant 2 sends only a big-picture image. Variant 1 also fills the generic image
        // fields, but it still sends variant 2, so only the expandable image is used. Any other
        // variant sends the plain notification.
        if (notifPictureVariant == 2) {
            notifVariant = 2;
            if (isBonusJarFull)
                genericImageParams.setExpandableImage(R.drawable.expand_notif_bw_collect);
            else
                genericImageParams.setExpandableImage(R.drawable.expand_notif_bw_fill);
        } else if (game.getImageNotifsVariant() == 1) {
            /* Sent as an expandable notif as well */
            notifVariant = 2;
            genericImageParams.setIconResource(R.drawable.notif_bw_icon);
            genericImageParams.setLargeTextImage(R.drawable.notif_bw_large_text);
            genericImageParams.setSmallTextImage(R.drawable.notif_bw_small_text);

            if (isBonusJarFull) {
                genericImageParams.setCTAText("COLLECT NOW");
                genericImageParams.setBackground(R.drawable.notif_bw_collect_bg);
                genericImageParams.setExpandableImage(R.drawable.expand_notif_bw_collect);
            } else {
                genericImageParams.setCTAText("START FILLING");
                genericImageParams.setBackground(R.drawable.notif_bw_fill_bg);
                genericImageParams.setExpandableImage(R.drawable.expand_notif_bw_fill);
            }
        }

        sendNotif(notifVariant, notificationParams, genericImageParams);

    }

    /**
     * Daily-challenge expiry reminder. It is skipped when the remote flag is 0, unless in test
     * mode. Picture variant 1 uses the generic custom views, variant 2 uses a big picture, and any
     * other value sends plain text.
     */
    private void handleDailyPuzzleExpiryNotif(int id) {
        int showDailypuzzleExpiryNotifs = game.getShowDailyPuzzleExpiryNotifs();
        if (!inTestMode && showDailypuzzleExpiryNotifs == 0)
            return;

        Log.i("WordPlanet", "DailyPuzzleExpiryNotifs Handling daily challenge expiry notif:" + id);

        notifType = NOTIF_DAILY_CHALLENGE_EXPIRY;
        NotificationParams notificationParams = new NotificationParams(context);
        GenericImageNotificationParams genericImageParams = new GenericImageNotificationParams(context);
        int notifVariant = 0;

        notificationParams.setNotifName("daily_challenge_expiry");

        notificationParams.setSmallViewMessage(R.string.daily_challenge_expiry);
        notificationParams.setBigViewMessage(R.string.daily_challenge_expiry);
        notificationParams.setAlarmNo(id);

        if (game.getImageNotifsVariant() == 1) {
            notifVariant = 1;
            genericImageParams.setCTAText("PLAY NOW");
            genericImageParams.setIconResource(R.drawable.notif_dce_icon);
            genericImageParams.setBackground(R.drawable.notif_dce_bg);
            genericImageParams.setLargeTextImage(R.drawable.notif_dce_large_text);
            genericImageParams.setSmallTextImage(R.drawable.notif_dce_small_text);

        } else if (game.getImageNotifsVariant() == 2) {
            notifVariant = 2;
            genericImageParams.setExpandableImage(R.drawable.expand_notif_dce);
        }

        sendNotif(notifVariant, notificationParams, genericImageParams);
    }

    /**
     * Daily-challenge reminder. It follows the same gating and picture-variant rules as the expiry
     * reminder but uses its own texts, images and the "daily_challenge" tag.
     */
    private void handleDailyPuzzleNotif(int id) {

        int showDailyChallengeNotifs = game.getShowDailyPuzzleNotifs();
        if (!inTestMode && showDailyChallengeNotifs == 0)
            return;

        Log.i("WordPlanet", "Handling daily challenge notif:" + id);

        notifType = NOTIF_DAILY_CHALLENGE;
        int notifVariant = 0;
        NotificationParams notificationParams = new NotificationParams(context);
        GenericImageNotificationParams genericImageParams = new GenericImageNotificationParams(context);

        notificationParams.setSmallViewMessage(R.string.daily_challenge_1);
        notificationParams.setBigViewMessage(R.string.daily_challenge_1);
        notificationParams.setAlarmNo(id);
        notificationParams.setNotifName("daily_challenge");

        if (game.getImageNotifsVariant() == 1) {
            notifVariant = 1;
            genericImageParams.setCTAText("PLAY NOW");
            genericImageParams.setIconResource(R.drawable.notif_dc_icon);
            genericImageParams.setBackground(R.drawable.notif_dc_bg);
            genericImageParams.setLargeTextImage(R.drawable.notif_dc_large_text);
            genericImageParams.setSmallTextImage(R.drawable.notif_dc_small_text);

        } else if (game.getImageNotifsVariant() == 2) {
            notifVariant = 2;
            genericImageParams.setExpandableImage(R.drawable.expand_notif_dc);
        }

        sendNotif(notifVariant, notificationParams, genericImageParams);
    }

    /*
    Construct image notif
     */
    private Notification imageNotif(PendingIntent pendingIntent, String title, String message,
                                    String bigMessage, Bitmap icon, RemoteViews bigView, RemoteViews smallView) {
        // Image and custom-view notifications use the framework builder rather than the compat
        // one, so that the RemoteViews can be assigned directly.
        Notification notification;
        // Custom expanded views require API 16. Below that a plain notification is returned, and
        // the style label becomes "text".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            /* All image notifs are supported only on 4.1+ */
            /* Return common notif */
            textOrImage = "text";
            notification = commonNotif(pendingIntent, title, message, icon);
        } else {
            textOrImage = "image";
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.mipmap.icon_notif);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL);
            }
            /* Set the small view by default */
            if (smallView != null)
                builder.setContent(smallView);

            notification = builder.build();
            /* Is it android 4.1+ ? */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigView != null) {
                notification.bigContentView = bigView;
            }

        }

        return notification;
    }

    /*
    Increments counter which holds the number of notifications sent today.
     */
    private void incDailyNotifSent() {
        // Per-day counter stored as a dd/MM/yyyy string plus a count. A matching date increments
        // the count; any other date, including the default stored value on the first run, restarts
        // at 1. For example, 3 sent today becomes 4, and 3 stored for yesterday becomes 1.
        SharedPreferences sp = context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
        int timesSent = sp.getInt("times_sent", -1);
        String dateSent = sp.getString("date_sent", "01/01/2000");

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String todaysDate = sdf.format(cal.getTime());

        if (dateSent.equals(todaysDate)) {
            timesSent++;
        } else
            timesSent = 1;

        Log.d("WordPlanet", "NotifLog: notif limit: times sent on " + todaysDate + " is " + timesSent);

        // apply() writes in the background. isDailyNotifLimitReached reads the same
        // SharedPreferences instance, so it sees the new count at once within this process.
        sp.edit().putString("date_sent", todaysDate).putInt("times_sent", timesSent).apply();
    }

    /**
     * The limit counts as reached only when the stored date is today and the count is at least the
     * remote cap. With a cap of 4, a count of 4 today blocks, 3 today passes, and 9 stored for
     * yesterday passes.
     */
    private boolean isDailyNotifLimitReached() {
        SharedPreferences sp = context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
        int timesSent = sp.getInt("times_sent", -1);
        String dateSent = sp.getString("date_sent", "01/01/2000");

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String todaysDate = sdf.format(cal.getTime());

        int allNotifCap = game.getAllNotificationCap();
        if (timesSent < allNotifCap || !dateSent.equals(todaysDate))
            return false;
        Log.d("WordPlanet", "NotifLog: notif limit: times sent on " + dateSent + " is " + timesSent + ", limit reached");
        return true;
    }

    private void logCrashlyticsException(Exception e) {
        if (isCrashlyticsInitSuccessful)
            Analytics.logException(e);
    }

    /*
    Construct notif and post it.
    notifVariant: 0 - ordinary, 1 - generic image, 2 - expandable image
     */
    private boolean sendNotif(int notifVariant, NotificationParams notificationParams, GenericImageNotificationParams genericImageParams) {
        // Posts a notification when every gate passes and returns whether it was posted.
        // notifVariant selects the builder, and notifType, set by the caller, controls the event
        // gate and the triggered flags.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // Registers the high-importance channel on every send. Creating a channel whose id
            // already exists leaves the user's settings for it in place.
            NotificationChannel mChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL,
                    "Word Planet", NotificationManager.IMPORTANCE_HIGH);

            nm.createNotificationChannel(mChannel);
        }


        // The label is reset on every call, so a value left by an earlier notification cannot leak
        // into this one's tracking. Spinner types are labelled "image" even when they are built as
        // plain text.
        textOrImage = "text";
        testNotifType = 0;

        if (notifVariant == 1 || notifType == NOTIF_SPINNER) {
            textOrImage = "image";
            testNotifType = 1;
        }

        if (notifVariant == 2) {
            textOrImage = "expandable";
            testNotifType = 1;
        }

        String trackDay = notificationParams.getTrackDay();
        String notifName = notificationParams.getNotifName();
        int alarmNo = notificationParams.getAlarmNo();
        // The tag is used as the system notification tag, the priority key in shouldSendNotif, the
        // tracking name and the base of the machine-learning counter key.
        String uniqueNotifTag = notifName;
        if (uniqueNotifTag == "bonus_db") {
            uniqueNotifTag += "_" + notificationParams.getDayType();
        }
        /* Don't trigger notif if app is live & not in test mode */
        if (!inTestMode && appLive && !appPaused) {
            // Returns before any counter or timestamp changes, so a notification held back while
            // the app is in front uses none of the daily cap.
            Log.i("WordPlanet", "NotifLog:  Not sending notif as the app is open");
            Track.trackCounterNative("local", "not_sent", trackDay, uniqueNotifTag, "app_open", textOrImage, "", "1", "");
            return false;
        }

        String notifStatus = "not_blocked";

        // A blocked app is only recorded. The notification is still posted and counted, and the
        // "blocked" status goes into the "sent" tracking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (nm != null && !nm.areNotificationsEnabled()) {
                Log.d("WordPlanet", "NotifLog: System notification status - blocked in this device :'-(");
                notifStatus = "blocked";
            }
        }

        /* Check for total 24H limit */
        if (isDailyNotifLimitReached()) {
            Track.trackCounterNative("local", "not_sent", trackDay, uniqueNotifTag, "limit_reached", textOrImage, "", "1", "");
            return false;
        }

        /* Check if an event is running */
        if (Event.load() && Event.isUserPutInLeaderboard()) {
            // The event end time is stored in seconds and is scaled to milliseconds for the
            // comparison. An end time of 0 is treated as no running event.
            long eventEndTimeStamp = Event.getEventEndTimestamp() * 1000L;
            if (eventEndTimeStamp != 0 && Util.getCurrentTimestampMs() < eventEndTimeStamp) {
                /* An event is running */
                boolean sendNotif = false;
                // While an event runs, only the event kinds and the daily-bonus calendar kind pass
                // through. For example, a spinner notif (4) during an event is tracked as
                // "event_running" and dropped.
                for (int i : new int[]{NOTIF_EVENT_CAN_OVERTAKE, NOTIF_EVENT_CLOSE_PODIUM, NOTIF_EVENT_EXPIRE, NOTIF_EVENT_OVER, NOTIF_EVENT_OVERTAKE, NOTIF_EVENT_PODIUM, NOTIF_DAILY_BONUS_CALENDAR}) {
                    if (notifType == i) {
                        sendNotif = true;
                        break;
                    }
                }
                if (!sendNotif) {
                    Track.trackCounterNative("local", "not_sent", trackDay, uniqueNotifTag, "event_running", textOrImage, "", "1", "");
                    Log.d("WordPlanet", "NotifLog: notif limit: event running, not sending any other notifs");
                    return false;
                }
            }
        }

        // SINGLE_TOP delivers the tap to an existing top AppActivity instead of stacking a new
        // one. The bundle carries the tracking day, tag, alarm number, style and day type so that
        // the tap can be attributed.
        Intent intent = new Intent(context, AppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle b = new Bundle();
        b.putString("from", "local");
        Log.i("WordPlanet", "Track day:" + trackDay);

        b.putString("day", trackDay);

        b.putString("notifName", uniqueNotifTag);
        b.putString("alarmNo", "" + alarmNo);
        b.putString("textOrImage", textOrImage);
        b.putString("dayType", notificationParams.getDayType());
        intent.putExtras(b);
        lastNotifBundle = b;

        Log.i("WordPlanet", "Click tracking - on send:" + trackDay + ":" + uniqueNotifTag + ":" + alarmNo + ":" + textOrImage + ":" + testNotifType + ":" + notifType + ":" + notificationParams.getDayType());
        /* generate a unique id */
        int requestCode = (int) Util.getCurrentTimestamp();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = notificationParams.getTitle();
        String bigViewMessage = notificationParams.getBigViewMessage();
        String smallViewMessage = notificationParams.getSmallViewMessage();
        String actionText = notificationParams.getActionText();
        Bitmap largeIcon = notificationParams.getLargeIcon();
        Bitmap smallIcon = notificationParams.getSmallIcon();
        Bitmap logo = notificationParams.getLogo();
        int smallLayoutId = notificationParams.getSmallLayoutId();

        Notification notification;

        // Variant 2 shows the big-view message beside the picture. Variant 1 shows the small-view
        // message in both views. Variant 0 goes through getNotif, which shows the big-view
        // message.
        if (notifVariant == 2) {
            Log.d("WordPlanet", "NotifLog - expandable notif");
            notification = expandableNotif(pendingIntent, title, bigViewMessage, largeIcon, genericImageParams.getExpandableImage());
        } else if (notifVariant == 1) {
            Log.d("WordPlanet", "NotifLog - image notif");
            notification = imageNotif(pendingIntent, title, smallViewMessage, smallViewMessage, largeIcon, genericImageParams.generateBigView(), genericImageParams.generateSmallView());
        } else {
            Log.d("WordPlanet", "NotifLog - general notif");
            notification = getNotif(pendingIntent, title, smallViewMessage, bigViewMessage, largeIcon, smallIcon, actionText, notifType, smallLayoutId, null, logo);
        }

        // The priority check runs after building but before posting. It may cancel lower- or
        // equal-priority notifications already shown, and it is the last gate that can stop this
        // one.
        if (!shouldSendNotif(nm, uniqueNotifTag, trackDay))
            return false;

        Log.d("WordPlanet", "NotifLog: New notif " + uniqueNotifTag + " will be sent");

        // Records the triggered flags before posting, so the bonus-word and event-over flags
        // describe the notification about to be shown.
        setNotifTriggered(notifType, context);

        /* Send the notification, then increase daily limit counter */
        nm.notify(uniqueNotifTag, 10009, notification);

        // Counted only after nm.notify, so every notification stopped by an earlier gate leaves
        // the daily cap unchanged.
        incDailyNotifSent();

        /* Track daily notif */

        String mlKey = Util.fromUnderscoreCaseToCamelCase(uniqueNotifTag) + "NotifSent";

        // Increments a per-tag machine-learning counter whose key is the tag converted by
        // Util.fromUnderscoreCaseToCamelCase with "NotifSent" appended.
        MachineLearningData.incMLData(mlKey);

        long curTimestamp = Util.getCurrentTimestamp();

        // Only daily notifs, which handleDailyNotif marks as not new, update the last-daily
        // timestamp. That timestamp drives the 12-hour recency window in handleDailyNotif.
        if (!notificationParams.isNewNotif()) {
            Log.i("WordPlanet", "isNewNotif is false");

            try {
                flags.setLastDailyNotif(curTimestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Flags are saved after every post, whether or not the timestamp changed.
        flags.save("alarm");

        // textOrImage is read after building, so this reflects the builder's final style. The
        // click bundle captured the value from before the build.
        Track.trackCounterNative("local", "sent", trackDay, uniqueNotifTag, alarmNo + "", textOrImage, notifStatus, "1", "");
        Analytics.notifSentEventFor(trackDay, alarmNo + "", uniqueNotifTag, textOrImage);

        return true;
    }

    /**
     * Static, so the running app can update it, and every receiver instance in the same process
     * sees the value.
     */
    public static void setAppLive(boolean val) {
        appLive = val;
    }

    public static void setAppPaused(boolean val) {
        appPaused = val;
    }

    /**
     * Keeps two persisted flags mutually exclusive. Bonus-word kinds set the bonus flag,
     * event-over sets the event flag, and every other kind clears both.
     */
    public static void setNotifTriggered(int notifTypeCurrent, Context context) {
        switch (notifTypeCurrent) {
            case NOTIF_BONUS_WORDS_FULL:
            case NOTIF_BONUS_WORDS:
                Util.setBonusWordNotifTriggered("bonus", true, context);
                Util.setEventNotifTriggered("event", false, context);
                break;
            case NOTIF_EVENT_OVER:
                Util.setEventNotifTriggered("event", true, context);
                Util.setBonusWordNotifTriggered("bonus", false, context);
                break;
            default:
                Util.setEventNotifTriggered("event", false, context);
                Util.setBonusWordNotifTriggered("bonus", false, context);
                break;
        }
    }

    /**
     * On Android M and later, compares the new tag with each active notification. The remote
     * priority string has the form "names:numbers" with "-" separators; for example,
     * "bonus-spin-hint:1-2-2" gives bonus 1, spin 2 and hint 2, and a lower number wins. Below M
     * it returns true.
     */
    private boolean shouldSendNotif(NotificationManager nm, String notifname, String trackDay) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = nm.getActiveNotifications();

            // With nothing on screen there is nothing to compare, so the notification is sent.
            if (activeNotifications.length == 0)
                return true;

            String notifPriorityString = game.getNotifsPriority();

            if (notifPriorityString == null) {
                Log.d("WordPlanet", "notif log: notif priority string is null");
                return true;
            }

            String notifPriorityArray[] = notifPriorityString.split(":");
            // A missing or malformed priority string disables the comparison, and the notification
            // is sent.
            if (notifPriorityArray.length != 2) {
                Log.d("WordPlanet", "notif log: notifPriorityArray is not of length 2");
                return true;
            }

            String names[] = notifPriorityArray[0].split("-");
            String nums[] = notifPriorityArray[1].split("-");

            HashMap<String, Integer> priorityList = new HashMap<String, Integer>();

            for (int j = 0; j < names.length; j++) {
                priorityList.put(names[j], Integer.parseInt(nums[j]));
                Log.d("WordPlanet", "notif log: " + names[j] + " : " + Integer.parseInt(nums[j]));
            }

            for (StatusBarNotification n : activeNotifications) {

                String existingNotif = n.getTag();
                // An active notification without a tag returns true at once, and any remaining
                // active notifications are not compared.
                if (existingNotif == null) {
                    Log.d("WordPlanet", "notif log: existing tag " + existingNotif + " is null");
                    return true;
                }

                // Tags missing from the map, such as "other" or "bonus_db_3" when they are not
                // listed, are skipped, and they neither block nor get replaced.
                if (!priorityList.containsKey(notifname) || !priorityList.containsKey(existingNotif)) {
                    Log.d("WordPlanet", "notif log: " + notifname + priorityList.containsKey(notifname) + " or " + existingNotif + priorityList.containsKey(existingNotif) + " priority does not exist");
                    continue;
                }

                int existingNotifPriority = priorityList.get(existingNotif);
                int newNotifPriority = priorityList.get(notifname);

                // Higher number means lower priority. A new "spin" (2) facing an active "bonus"
                // (1) is dropped and tracked as "low_priority".
                if (newNotifPriority > existingNotifPriority) {
                    Track.trackCounterNative("local", "not_sent", trackDay, notifname, "low_priority", existingNotif, "", "1", "");
                    Log.d("WordPlanet", "notif log: New notif " + notifname + " will not be sent, due to lower priority than " + existingNotif);

                    return false;
                } else if (newNotifPriority == existingNotifPriority) {
                    Track.trackCounterNative("local", "replaced", trackDay, existingNotif, "sent_earlier", notifname, "", "1", "");
                    Log.d("WordPlanet", "notif log: New notif " + notifname + " will replace notif of same priority " + existingNotif);
                    nm.cancel(existingNotif, 10009);
                    MachineLearningData.incMLData(Util.fromUnderscoreCaseToCamelCase(existingNotif) + "NotifReplace");

                } else {
                    Track.trackCounterNative("local", "replaced", trackDay, existingNotif, "low_priority", notifname, "", "1", "");
                    Log.d("WordPlanet", "notif log: New notif " + notifname + " will replace notif " + existingNotif);
                    nm.cancel(existingNotif, 10009);
                    MachineLearningData.incMLData(Util.fromUnderscoreCaseToCamelCase(existingNotif) + "NotifReplace");
                }

            }
        }
        return true;
    }

    /**
     * True when the last daily notif was posted less than 12 hours ago (43200 seconds), and the
     * miss is then recorded as "sent_recently".
     */
    private boolean wasSentRecently(int id) {
        int consecutiveLogins = game.getConsecutiveLogins();

        long lastDailyNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();

        long lastNotifElapsed = Util.getCurrentTimestamp() - lastDailyNotif;
        if (lastNotifElapsed < (12 * 3600L)) {
            Track.trackCounterNative("local", "not_sent", "" + consecutiveLogins, "sent_recently", "" + id, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
            return true;
        }

        return false;
    }

    /**
     * Reasons written to the log when a daily notif is held back.
     */
    public enum ERRORS {
        SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY, L_0, L_NO_MATCH, L_SENT_RECENTLY, NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE
    }

    /**
     * Chooses the daily engagement notif for every alarm type without its own handler. It checks
     * the hour and the 12-hour recency, then picks a kind from the login streak or the lapsed
     * days. After that it adds picture-variant assets and sends through sendNotif with newNotif
     * false.
     */
    public void handleDailyNotif(int id) {
        Log.i("WordPlanet", "Handling daily notif:" + id);
        int lastLogin = game.getLastLogin();
        int consecutiveLogins = game.getConsecutiveLogins();
        int curDay = Util.getDayOfYear();
        long lastDailyNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();
        long curTimestamp = Util.getCurrentTimestamp();

        boolean showSpinnerNotifs = game.getShowSpinnerNotifs();
        int lapserNotifsVariant = 0;

        Log.i("WordPlanet", "lapserNotifsVariant is -> " + lapserNotifsVariant);

        Log.i("WordPlanet", "showSpinnerNotifs is -> " + showSpinnerNotifs);

        // Same day arithmetic as getTrackDay, repeated here because this method also needs the raw
        // values, not just the label.
        int lapsedDays = curDay - lastLogin - 1;
        if (lapsedDays < 0)
            lapsedDays += 365;

        ERRORS error;

        boolean curPlayer = (lastLogin == 0) || (lastLogin == curDay) || (lastLogin == curDay - 1) || (lapsedDays == 0);
        if (inTestMode) {
            curPlayer = testCurPlayer;
            lapsedDays = testDays;
            consecutiveLogins = testDays;
        }

        String trackDay = "";
        if (curPlayer) {
            trackDay = "C" + consecutiveLogins;
        } else {
            trackDay = "L" + lapsedDays;
        }

        // Logged before any gate, so the analytics count every daily alarm that arrives, including
        // the ones that send nothing.
        Analytics.alarmEventFor(trackDay, id + "");

        /* Check if the notif was sent recently */
        boolean sentRecently = false;
        if (!inTestMode) {
            /* Check for early or late */

            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Repeats the 07:00–22:59 window from onReceive. The time is read again here, so an
            // alarm handled across a boundary hour still gets checked.
            if (hour >= 23 || hour < 7) {
                error = ERRORS.EARLY_OR_LATE;
                Log.i("WordPlanet", "NO-NOTIF :: " + error);
                Track.trackCounterNative("local", "not_sent", trackDay, "early_or_late", "" + id, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
                Analytics.notifNotSentEventFor(trackDay, id + "", "early_or_late");
                return;
            }

            long lastNotifElapsed = curTimestamp - lastDailyNotif;
            Log.i("WordPlanet", "Last notif:" + lastNotifElapsed);

            // Inside the 12-hour window, a notif goes ahead only for alarm 2 on a streak of
            // exactly 1, and only when the last sender notif is at least 3 days old. For example,
            // streak 1, alarm 2 and a sender notif 4 days ago pass with sentRecently set;
            // everything else returns.
            if (lastNotifElapsed < (12 * 3600L)) {
                /* Sent recently true, false */
                sentRecently = true;
                long lastSenderElapsed = curTimestamp - lastSenderNotif;
                Log.i("WordPlanet", "Sent recently:true;" + consecutiveLogins + ";" + lastSenderElapsed);
                /* For 2nd day max 1 notification within last 3 days */
                if (consecutiveLogins != 1 || id != NOTIF_DAILY_BONUS || lastSenderElapsed < ((3 * 24 * 3600L))) {
                    error = ERRORS.SENT_RECENTLY;
                    Log.i("WordPlanet", "NO-NOTIF :: " + error);
                    Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + id, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
                    Analytics.notifNotSentEventFor(trackDay, id + "", "sent_recently");
                    return;
                }

            }
        }

        /* At this point we have to send a notif */
        int ctaVariant = 0;
        NotificationParams notificationParams = new NotificationParams(context);
        GenericImageNotificationParams imageNotifParams = new GenericImageNotificationParams(context);

        Log.i("WordPlanet", "Last login info:" + lastLogin + ";" + consecutiveLogins);

        // Defaults named "other". Every branch below either replaces them or returns, except the
        // lapsed default, which tracks the name "other".
        notificationParams.setSmallViewMessage(R.string.daily_bonus);
        notificationParams.setBigViewMessage(R.string.daily_bonus_full);
        notificationParams.setTrackDay(trackDay);
        notificationParams.setActionText(R.string.getBonus);
        notificationParams.setLargeIcon(R.drawable.notif_dailybonus);
        notificationParams.setNotifName("other");
        int nextDailyRewardDay = game.getNextDailyRewardDay();
        notifType = NOTIF_DAILY_BONUS;

        Log.i("WordPlanet", "Notif info:" + lastLogin + ";" + curDay);

        if (curPlayer) {
            // The kind follows a three-day cycle of the streak. For example, 5 % 3 = 2 gives
            // bonus, 4 % 3 = 1 gives spinner, and 3 % 3 = 0 gives bonus.
            int cycleDay = consecutiveLogins % 3;
            Log.i("WordPlanet", "Cons day:" + cycleDay);

            // The only case that can still have sentRecently set: a current player on a one-login
            // streak receiving alarm 2 gets the bonus notif.
            if (consecutiveLogins == 1 && id == NOTIF_DAILY_BONUS) {
                /* Special notif for 2nd day */
                notifType = NOTIF_DAILY_BONUS;
                notificationParams.setNotifName("bonus");

                notificationParams.setBigViewMessage(R.string.daily_bonus_full);
                notificationParams.setSmallViewMessage(R.string.daily_bonus);
                notificationParams.setActionText(R.string.getBonus);
                notificationParams.setLargeIcon(R.drawable.notif_dailybonus);
            } else {

                /* Check if shouldn't have received a notif for this day */
                if (sentRecently) {
                    error = ERRORS.C_SENT_RECENTLY;
                    Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + id, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
                    Log.i("WordPlanet", "NO-NOTIF :: " + error + " NOTIF-TYPE :: " + trackDay);
                    Analytics.notifNotSentEventFor(trackDay, id + "", "sent_recently");
                    return;
                }

                // Only a streak of exactly 0 becomes a spinner day. Streaks of 3, 6 and so on keep
                // cycle day 0 and get the bonus notif.
                if (cycleDay == 0 && consecutiveLogins == 0) {
                    /* First day is handled like a spinner day */
                    cycleDay = 1;
                }

                // dailybonus calendar notif detection
                if (game.getDailyBonusCalendarVariant() != 0) {
                    Log.i("WordPlanet", "dbc....1 ->" + game.shouldShowDailyBonusCalendarNotif() + " " + curTimestamp + " " + game.getNextdailyClaimTime() + " " + nextDailyRewardDay);
                    // Holds when the calendar notif should show and the current timestamp has
                    // reached the next claim time. A claim time of 0 then falls back to spin or
                    // brain workout, and any other claim time sends the calendar notif for the
                    // next reward day.
                    if (game.shouldShowDailyBonusCalendarNotif() && (!game.shouldShowDailyBonusCalendarNotif() || ((curTimestamp - game.getNextdailyClaimTime()) >= 0))) {
                        if (game.getNextdailyClaimTime() == 0) {
                            if (game.getNumSpinsAvailable() > 0 && showSpinnerNotifs) {
                                notifType = NOTIF_SPINNER;
                                notificationParams.setNotifName("spin");
                                notificationParams.setBigViewMessage(R.string.spins_ready_full);
                                notificationParams.setSmallViewMessage(R.string.spins_ready_full);
                                notificationParams.setLargeIcon(R.drawable.notif_spinner_icon);
                            } else {
                                notifType = NOTIF_COMPASS_HINT;
                                notificationParams.setNotifName("brain");
                                notificationParams.setBigViewMessage(R.string.brain_workout_full);
                                notificationParams.setSmallViewMessage(R.string.brain_workout_full);
                                notificationParams.setActionText(R.string.lets_play_caps);
                                notificationParams.setLargeIcon(R.drawable.brain_icon);
                                notificationParams.setSmallIcon(R.drawable.notif_wordlogo);
                            }
                        } else {

                            notifType = NOTIF_DAILY_BONUS_CALENDAR;
                            notificationParams.setNotifName("bonus_db");
                            notificationParams.setBigViewMessage(getDailyBonusCalendarText(nextDailyRewardDay));
                            notificationParams.setSmallViewMessage(getDailyBonusCalendarText(nextDailyRewardDay));
                            notificationParams.setLargeIcon(R.drawable.compass_word);
                            // Set whatever the picture variant is, but only read when picture
                            // variant 2 makes sendNotif build a big-picture notif. Variant 2 then
                            // replaces it with the per-day banner.
                            imageNotifParams.setExpandableImage(R.drawable.expand_notif_bonus);
                        }
                    } else if (!game.shouldShowDailyBonusCalendarNotif() || ((curTimestamp - game.getNextdailyClaimTime()) >= 0) || nextDailyRewardDay <= 1) {
                        notifType = NOTIF_DAILY_BONUS;
                        notificationParams.setNotifName("bonus");
                        notificationParams.setBigViewMessage(R.string.daily_bonus_full);
                        notificationParams.setSmallViewMessage(R.string.daily_bonus);
                        notificationParams.setLargeIcon(R.drawable.notif_dailybonus);
                    } else {
                        //check for spin.
                        int numSpinsAvailable = game.getNumSpinsAvailable();
                        Log.i("WordPlanet", "dbc....2 ->" + numSpinsAvailable);
                        if (numSpinsAvailable > 0 && showSpinnerNotifs) {
                            notifType = NOTIF_SPINNER;
                            notificationParams.setNotifName("spin");
                            notificationParams.setBigViewMessage(R.string.spins_ready_full);
                            notificationParams.setSmallViewMessage(R.string.spins_ready_full);
                            notificationParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        } else {
                            notifType = NOTIF_COMPASS_HINT;
                            notificationParams.setNotifName("brain");
                            notificationParams.setBigViewMessage(R.string.brain_workout_full);
                            notificationParams.setSmallViewMessage(R.string.brain_workout_full);
                            notificationParams.setActionText(R.string.lets_play_caps);
                            notificationParams.setLargeIcon(R.drawable.brain_icon);
                            notificationParams.setSmallIcon(R.drawable.notif_wordlogo);
                        }

                    }
                } else {
                    // Control group without the calendar: cycle days 0 and 2 send the bonus notif,
                    // and day 1 sends the spinner when it is enabled and the bonus otherwise.
                    Log.i("WordPlanet", "control variant of the dbc");

                    switch (cycleDay) {
                        case 0:
                        case 2:
                            /* Bonus notif */
                            notifType = NOTIF_DAILY_BONUS;
                            notificationParams.setNotifName("bonus");

                            notificationParams.setBigViewMessage(R.string.daily_bonus_full);
                            notificationParams.setSmallViewMessage(R.string.daily_bonus);
                            notificationParams.setActionText(R.string.getBonus);
                            notificationParams.setLargeIcon(R.drawable.notif_dailybonus);
                            break;

                        case 1:
                            /* Spinner notif */
                            if (!showSpinnerNotifs) {
                                notifType = NOTIF_DAILY_BONUS;
                                notificationParams.setNotifName("bonus");

                                notificationParams.setSmallViewMessage(R.string.daily_bonus);
                                notificationParams.setBigViewMessage(R.string.daily_bonus_full);

                                notificationParams.setLargeIcon(R.drawable.notif_dailybonus);
                            } else {
                                notifType = NOTIF_SPINNER;
                                notificationParams.setNotifName("spin");
                                notificationParams.setSmallViewMessage(R.string.spins_ready_full);
                                notificationParams.setBigViewMessage(R.string.spins_ready_full);
                                notificationParams.setLargeIcon(R.drawable.notif_spinner_icon);
                            }

                            break;

                        // Any other cycle value, which % 3 gives only for a negative streak, is
                        // tracked as "no_match" and nothing is sent.
                        default:
                            /* No match */
                            error = ERRORS.C_NO_MATCH;
                            Track.trackCounterNative("local", "not_sent", trackDay, "no_match", "" + id, "", "", "1", "");
                            Log.i("WordPlanet", "NO-NOTIF ::" + error + " NOTIF-TYPE :: " + trackDay);
                            Analytics.notifNotSentEventFor(trackDay, id + "", "no_match");
                            return;
                    }
                }
            }
        } else {
            /* Lapsed player */
            if (lapsedDays < 0) {
                lapsedDays += 365;
                trackDay = "L" + lapsedDays;
            }
            Log.i("WordPlanet", "Lapsed Days:" + lapsedDays);

            /* Check if shouldn't have received a notif for this day */
            if (sentRecently) {
                error = ERRORS.L_SENT_RECENTLY;
                Track.trackCounterNative("local", "not_sent", trackDay, "sent_recently", "" + id, "" + lastDailyNotif, "" + consecutiveLogins, "1", "");
                Log.i("WordPlanet", "NO-NOTIF ::" + error + " NOTIF-TYPE :: " + trackDay);
                Analytics.notifNotSentEventFor(trackDay, id + "", "sent_recently");
                return;
            }

            // Lapsed schedule: days 1, 2 and 6 send a hint; days 3, 8 and 11 a bonus; days 4, 9
            // and 22 a spinner or its fallback; day 5 the country; days 7, 12, 13, 23 and 24 an
            // answer; days 10 and 14 a brain workout. Other days below 27 are tracked as not sent.
            if (lapsedDays < 27) {
                switch (lapsedDays) {
                    case 2:
                        /* Hint available */
                        notifType = NOTIF_HINT;
                        notificationParams.setNotifName("hint");
                        notificationParams.setSmallViewMessage(R.string.letter_revealed_1_full);
                        notificationParams.setBigViewMessage(R.string.letter_revealed_1_full);
                        notificationParams.setActionText(R.string.get_hint);
                        notificationParams.setSmallIcon(R.drawable.hint);
                        notificationParams.setLogo(R.drawable.hint);
                        break;

                    case 1:
                    case 6:
                        /* Hint available */
                        if (game.getPuzCompleted() >= game.getTotalPuzzles()) {
                            return;
                        }

                        notifType = NOTIF_HINT;
                        notificationParams.setNotifName("hint");
                        notificationParams.setSmallViewMessage(R.string.notif_hint);
                        notificationParams.setBigViewMessage(R.string.letter_revealed_full);
                        notificationParams.setActionText(R.string.get_hint);
                        notificationParams.setSmallIcon(R.drawable.hint);
                        notificationParams.setLogo(R.drawable.hint);
                        break;

                    case 3:
                    case 8:
                        /* Bonus available */
                        notifType = NOTIF_DAILY_BONUS;
                        notificationParams.setNotifName("bonus");

                        notificationParams.setBigViewMessage(R.string.daily_bonus_full);
                        notificationParams.setSmallViewMessage(R.string.daily_bonus);
                        notificationParams.setActionText(R.string.getBonus);
                        notificationParams.setLargeIcon(R.drawable.notif_dailybonus);
                        break;

                    case 11:
                        /* Bonus available */
                        notifType = NOTIF_DAILY_BONUS;
                        notificationParams.setNotifName("bonus");

                        notificationParams.setBigViewMessage(R.string.daily_bonus_full);
                        notificationParams.setSmallViewMessage(R.string.daily_bonus_reward);
                        notificationParams.setLargeIcon(R.drawable.notif_dailybonus);
                        break;

                    case 4:
                        if (!showSpinnerNotifs) {
                            //show bonus
                            notifType = NOTIF_DAILY_BONUS;
                            notificationParams.setNotifName("bonus");

                            notificationParams.setBigViewMessage(R.string.daily_bonus_full);
                            notificationParams.setSmallViewMessage(R.string.daily_bonus_reward);
                            notificationParams.setLargeIcon(R.drawable.notif_dailybonus);
                        } else {
                            notifType = NOTIF_SPINNER;
                            notificationParams.setNotifName("spin");
                            notificationParams.setBigViewMessage(R.string.feeling_lucky_full);
                            notificationParams.setSmallViewMessage(R.string.feeling_lucky_full);
                            notificationParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        }
                        break;

                    case 5:
                        /* Country name */
                        if (game.getPuzCompleted() >= game.getTotalPuzzles()) {
                            return;
                        }

                        notifType = NOTIF_COMPASS_HINT;
                        notificationParams.setNotifName("country");
                        // The brain workout text and icon stay where the country text or landmark
                        // can't be had.
                        notificationParams.setBigViewMessage(R.string.brain_workout_full);
                        notificationParams.setSmallViewMessage(R.string.brain_workout_full);
                        notificationParams.setLargeIcon(R.drawable.brain_icon);
                        try {
                            // The country text replaces the brain-workout text only once %TEXT%
                            // has been filled. If the landmark asset then fails to open, the
                            // country text stays with the brain icon.
                            String message = context.getResources().getString(R.string.finish_trip_full);
                            String bigMessage = message.replace("%TEXT%", game.getCurCountry());
                            notificationParams.setSmallViewMessage(bigMessage);
                            notificationParams.setBigViewMessage(bigMessage);

                            /* Country image */
                            String key = game.getCurCountry();
                            // The asset name lowercases only the first letter of the country key.
                            // For example, "France" gives landmark_france.png, and an empty key
                            // throws here and is caught below.
                            String landmarkName = key.substring(0, 1).toLowerCase() + key.substring(1);
                            InputStream landmark = context.getAssets().open("res/png/landmarks/landmark_" + landmarkName + ".png");
                            Bitmap countryImage = BitmapFactory.decodeStream(landmark);
                            landmark.close();

                            notificationParams.setLargeIcon(countryImage);
                        } catch (Exception e) {
                            Log.e("WordPlanet", "exception while loading country image", e);
                        }
                        notificationParams.setActionText(R.string.lets_go);
                        notificationParams.setLogo(R.drawable.notif_wordlogo);
                        break;

                    case 10:
                    case 14:
                        /* Puzzle preview */
                        if (game.getPuzCompleted() >= game.getTotalPuzzles()) {
                            return;
                        }

                        notifType = NOTIF_COMPASS_HINT;
                        notificationParams.setNotifName("brain");
                        notificationParams.setBigViewMessage(R.string.brain_workout_full);
                        notificationParams.setSmallViewMessage(R.string.brain_workout_full);
                        notificationParams.setActionText(R.string.lets_play_caps);
                        notificationParams.setLargeIcon(R.drawable.brain_icon);
                        notificationParams.setSmallIcon(R.drawable.notif_wordlogo);
                        break;

                    case 9:
                        if (!showSpinnerNotifs) {
                            notifType = NOTIF_COMPASS_HINT;
                            notificationParams.setNotifName("answer");
                            // compass_full has two placeholders: %TEXT% takes the answer word and
                            // %TEXT1% the current country. Both views get the same filled text.
                            String message = context.getResources().getString(R.string.compass_full);
                            String bigMessage = message.replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%",
                                    game.getCurCountry());
                            notificationParams.setSmallViewMessage(bigMessage);
                            notificationParams.setBigViewMessage(bigMessage);
                            notificationParams.setActionText(R.string.get_hint);
                            notificationParams.setSmallIcon(R.drawable.hint);
                            notificationParams.setLogo(R.drawable.hint);
                            notificationParams.setSmallLayoutId(R.layout.notif_compass_small);

                        } else {
                            notifType = NOTIF_SPINNER;
                            notificationParams.setNotifName("spin");
                            notificationParams.setBigViewMessage(R.string.feeling_lucky_full);
                            notificationParams.setSmallViewMessage(R.string.feeling_lucky_full);
                            notificationParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        }

                        break;

                    case 7:
                    case 13:
                        /* Compass type answer */
                        if (game.getPuzCompleted() >= game.getTotalPuzzles()) {
                            return;
                        }

                        notifType = NOTIF_COMPASS_HINT;

                        notificationParams.setNotifName("answer");

                        String message = context.getResources().getString(R.string.compass_full);
                        String bigMessage = message.replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                        notificationParams.setSmallViewMessage(bigMessage);
                        notificationParams.setBigViewMessage(bigMessage);
                        notificationParams.setActionText(R.string.get_hint);
                        notificationParams.setSmallIcon(R.drawable.hint);
                        notificationParams.setLogo(R.drawable.hint);
                        notificationParams.setSmallLayoutId(R.layout.notif_compass_small);
                        break;

                    case 12:
                    case 23:
                    case 24: {
                        /* Compass type answer */
                        if (game.getPuzCompleted() >= game.getTotalPuzzles()) {
                            return;
                        }

                        notifType = NOTIF_COMPASS_HINT;

                        notificationParams.setNotifName("answer");

                        String msg = context.getResources().getString(R.string.compass_full);
                        String newNotifMessage = msg.replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                        notificationParams.setSmallViewMessage(newNotifMessage);
                        notificationParams.setBigViewMessage(newNotifMessage);
                        notificationParams.setActionText(R.string.get_hint);
                        notificationParams.setSmallIcon(R.drawable.hint);
                        notificationParams.setLogo(R.drawable.hint);
                        notificationParams.setSmallLayoutId(R.layout.notif_compass_small);
                        break;
                    }

                    case 22:
                        if (!showSpinnerNotifs) {
                            notifType = NOTIF_COMPASS_HINT;

                            notificationParams.setNotifName("answer");

                            String msg = context.getResources().getString(R.string.compass_full);
                            String newNotifMessage = msg.replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                            notificationParams.setSmallViewMessage(newNotifMessage);
                            notificationParams.setBigViewMessage(newNotifMessage);
                            notificationParams.setActionText(R.string.get_hint);
                            notificationParams.setSmallIcon(R.drawable.hint);
                            notificationParams.setLogo(R.drawable.hint);
                            notificationParams.setSmallLayoutId(R.layout.notif_compass_small);
                        } else {
                            notifType = NOTIF_SPINNER;
                            notificationParams.setNotifName("spin");
                            notificationParams.setBigViewMessage(R.string.feeling_lucky_full);
                            notificationParams.setSmallViewMessage(R.string.feeling_lucky_full);
                            notificationParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        }

                        break;

                    case 25:
                        /* New puzzles notif; falls through and is tracked as not sent */
                        if (game.getPuzCompleted() >= game.getTotalPuzzles()) {
                            return;
                        }

                        notifType = NOTIF_PUZZLE_PREVIEW;
                        notificationParams.setNotifName("new_puzzles");
                        notificationParams.setSmallViewMessage(R.string.new_puzzles);
                        notificationParams.setBigViewMessage(R.string.new_puzzles_full);
                        notificationParams.setActionText(R.string.lets_play_caps);

                    default:
                        // Default for the unlisted lapsed days and for day 25, which falls
                        // through. It tracks the current name ("other", or "new_puzzles" for day
                        // 25) and returns without sending.
                        Track.trackCounterNative("local", "not_sent", trackDay, notificationParams.getNotifName(), "" + id, "" + lastDailyNotif, "" + consecutiveLogins, "1", "");
                        Analytics.notifNotSentEventFor(trackDay, id + "", notificationParams.getNotifName());
                        return;
                }
            } else {
                /* Long time. Send notifs every 7 days after day 27 */
                if (lapsedDays < 27) {
                    /* Shouldn't be possible */
                    error = ERRORS.L_NO_MATCH;
                    Track.trackCounterNative("local", "not_sent", trackDay, "no_match", "" + id, "", "", "0", "");
                    Log.i("WordPlanet", "NO-NOTIF ::" + error + " NOTIF-TYPE :: " + trackDay);
                    Analytics.notifNotSentEventFor(trackDay, id + "", "no_match");
                    return;
                }

                // Days from 27 on are counted from 27 and only offsets 0 and 7 of a 14-day cycle
                // send. For example, 34 → 7 sends an answer, 41 → 14 → 0 sends a spin or answer,
                // and 30 → 3 is tracked as no_match.
                lapsedDays -= 27;

                switch (lapsedDays % 14) {
                    case 0:
                        if (showSpinnerNotifs) {
                            notifType = NOTIF_SPINNER;
                            notificationParams.setNotifName("spin");
                            notificationParams.setBigViewMessage(R.string.spins_ready_full);
                            notificationParams.setSmallViewMessage(R.string.spins_ready_full);
                            notificationParams.setLargeIcon(R.drawable.notif_spinner_icon);
                        } else {
                            notifType = NOTIF_COMPASS_HINT;
                            notificationParams.setNotifName("answer");
                            String msg = context.getResources().getString(R.string.compass_full);
                            String newNotifMessage = msg.replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                            notificationParams.setSmallViewMessage(newNotifMessage);
                            notificationParams.setBigViewMessage(newNotifMessage);
                            notificationParams.setActionText(R.string.get_hint);
                            notificationParams.setSmallIcon(R.drawable.hint);
                            notificationParams.setLogo(R.drawable.hint);
                            notificationParams.setSmallLayoutId(R.layout.notif_compass_small);
                        }

                        break;

                    case 7:
                        if (game.getPuzCompleted() >= game.getTotalPuzzles()) {
                            return;
                        }

                        notifType = NOTIF_COMPASS_HINT;
                        notificationParams.setNotifName("answer");
                        String msg = context.getResources().getString(R.string.compass_full);
                        String newNotifMessage = msg.replace("%TEXT%", game.getAnsWord()).replace("%TEXT1%", game.getCurCountry());
                        notificationParams.setSmallViewMessage(newNotifMessage);
                        notificationParams.setBigViewMessage(newNotifMessage);
                        notificationParams.setActionText(R.string.get_hint);
                        notificationParams.setSmallIcon(R.drawable.hint);
                        notificationParams.setLogo(R.drawable.hint);
                        notificationParams.setSmallLayoutId(R.layout.notif_compass_small);
                        break;

                    default:
                        /* No match */
                        error = ERRORS.L_NO_MATCH;
                        Track.trackCounterNative("local", "not_sent", trackDay, "no_match", "" + id, "", "", "0", "");
                        Log.i("WordPlanet", "NO-NOTIF ::" + error + " NOTIF-TYPE :: " + trackDay);
                        Analytics.notifNotSentEventFor(trackDay, id + "", "no_match");
                        return;
                }
            }
        }

        // Picture variant 1 only has generic image assets for spin, answer, country, hint and
        // bonus. Any other name, such as "brain", "bonus_db" or "other", goes back to variant 0
        // and a plain build.
        if (game.getImageNotifsVariant() == 1) {
            ctaVariant = 1;
            switch (notificationParams.getNotifName()) {
                case "spin":
                    imageNotifParams.setCTAText("SPIN TO WIN");
                    imageNotifParams.setIconResource(R.drawable.notif_spinner_icon);
                    imageNotifParams.setBackground(R.drawable.notif_spinner_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_spinner_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_spinner_small_text);

                    break;

                case "answer":
                    imageNotifParams.setCTAText("CLAIM NOW");
                    imageNotifParams.setIconResource(R.drawable.notif_answer_icon);
                    imageNotifParams.setBackground(R.drawable.notif_answer_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_answer_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_answer_large_text);

                    break;

                case "country":
                    imageNotifParams.setCTAText("PLAY NOW");
                    imageNotifParams.setIconResource(R.drawable.notif_country_icon);
                    imageNotifParams.setBackground(R.drawable.notif_country_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_country_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_country_small_text);

                    break;

                case "hint":
                    imageNotifParams.setCTAText("CLAIM NOW");
                    imageNotifParams.setIconResource(R.drawable.notif_hint_icon);
                    imageNotifParams.setBackground(R.drawable.notif_hint_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_hint_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_hint_small_text);

                    break;

                case "bonus":
                    imageNotifParams.setCTAText("CLAIM NOW");
                    imageNotifParams.setIconResource(R.drawable.notif_bonus_icon);
                    imageNotifParams.setBackground(R.drawable.notif_bonus_bg);
                    imageNotifParams.setLargeTextImage(R.drawable.notif_bonus_large_text);
                    imageNotifParams.setSmallTextImage(R.drawable.notif_bonus_small_text);

                    break;

                default:
                    ctaVariant = 0;
                    break;
            }
        } else if (game.getImageNotifsVariant() == 2) {
            // Picture variant 2 picks a big-picture image by name. For spin it also switches the
            // text to the "feeling lucky" message, and bonus_db uses the per-day calendar banner.
            // Other names go back to plain.
            ctaVariant = 2;

            switch (notificationParams.getNotifName()) {
                case "spin":
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_spin);
                    notificationParams.setBigViewMessage(R.string.feeling_lucky_full);
                    notificationParams.setSmallViewMessage(R.string.feeling_lucky_full);
                    break;

                case "answer":
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_answer);
                    break;

                case "country":
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_country);
                    break;

                case "hint":
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_hint);
                    break;

                case "bonus":
                    imageNotifParams.setExpandableImage(R.drawable.expand_notif_bonus);
                    break;

                case "bonus_db":
                    imageNotifParams.setExpandableImage(getDailyBonusCalendarDrawableResource(nextDailyRewardDay));
                    break;

                default:
                    ctaVariant = 0;
                    break;
            }
        }

        Log.i("WordPlanet", "Send notif called");

        // The day type feeds both the tag suffix and the "dayType" click extra, so it is set only
        // for the calendar notif and only when the reward day is positive.
        if (nextDailyRewardDay > 0 && notifType == NOTIF_DAILY_BONUS_CALENDAR) {
            notificationParams.setDayType("" + nextDailyRewardDay);
        }

        // Marks this as a daily notif, so a successful send stamps lastDailyNotif and starts a new
        // 12-hour recency window.
        notificationParams.setNewNotif(false);

        sendNotif(ctaVariant, notificationParams, imageNotifParams);
    }

    public void handleDailyQuestNotif(int id) {
        // Sends only when in test mode, or when quests allow the quest notif and today's quest is
        // not done. Picture variants 1 and 2 add images as in the other handlers.
        if ((inTestMode || (quests.getShouldShowDailyQuestNotif() && !quests.getIsDailyQuestCompleted()))) {
            Log.i("WordPlanet", "Handling Daily Quest Notif:" + id);
            notifType = NOTIF_DAILY_QUEST;
            int notifPictureVariant = game.getImageNotifsVariant();
            int ctaVariant = 0;
            NotificationParams notificationParams = new NotificationParams(context);
            GenericImageNotificationParams genericImageParams = new GenericImageNotificationParams(context);

            notificationParams.setSmallViewMessage(R.string.daily_quest_notif);
            notificationParams.setBigViewMessage(R.string.daily_quest_notif);
            notificationParams.setAlarmNo(id);
            notificationParams.setNotifName("daily_quest");

            if (notifPictureVariant == 1) {
                ctaVariant = 1;
                genericImageParams.setCTAText("PLAY NOW");
                genericImageParams.setIconResource(R.drawable.notif_daily_quest_icon);
                genericImageParams.setBackground(R.drawable.notif_daily_quest_bg);
                genericImageParams.setLargeTextImage(R.drawable.notif_daily_quest_large_text);
                genericImageParams.setSmallTextImage(R.drawable.notif_daily_quest_small_text);

            } else if (notifPictureVariant == 2) {
                ctaVariant = 2;
                genericImageParams.setExpandableImage(R.drawable.expand_notif_daily_quest);
            }

            sendNotif(ctaVariant, notificationParams, genericImageParams);
        }
    }

    /**
     * Event-over notif, sent only when the event file loads and the user is on the leaderboard.
     * NOTIF_EVENT_OVER passes sendNotif's running-event gate and sets the event-triggered flag.
     */
    public void handleEventEndNotif(final int id) {
        if (!Event.load()) {
            Log.d("WordPlanet", "events notif log: could not load events file");
            return;
        } else if (!Event.isUserPutInLeaderboard()) {
            Log.d("WordPlanet", "events notif log: user not put in leaderboard");
            return;
        } else {
            Log.i("WordPlanet", "Handling event end Notif:" + id);
            notifType = NOTIF_EVENT_OVER;
            int notifPictureVariant = game.getImageNotifsVariant();
            int ctaVariant = 0;
            NotificationParams notificationParams = new NotificationParams(context);
            GenericImageNotificationParams genericImageParams = new GenericImageNotificationParams(context);

            notificationParams.setSmallViewMessage(R.string.event_notif_end);
            notificationParams.setBigViewMessage(R.string.event_notif_end);
            notificationParams.setAlarmNo(id);
            notificationParams.setNotifName("event_end");

            // Has an image only with picture variant 2. Every other variant, including 1, sends
            // plain text.
            if (notifPictureVariant == 2) {
                ctaVariant = 2;
                genericImageParams.setExpandableImage(R.drawable.expand_notif_event_podium);
            }

            sendNotif(ctaVariant, notificationParams, genericImageParams);
        }
    }

    /**
     * Reward-expiry reminder for alarm types 12 and 13. It needs a loaded event and an unclaimed
     * reward, but it does not check leaderboard placement.
     */
    public void handleEventExpireNotif(final int id) {
        if (!Event.load()) {
            Log.d("WordPlanet", "events notif log: could not load events file");
            return;
        } else if (Event.isEventRewardClaimed()) {
            Log.d("WordPlanet", "events notif log: reward already already claimed");
            return;
        } else {
            Log.i("WordPlanet", "Handling Event end Notif:" + id);
            notifType = NOTIF_EVENT_EXPIRE;
            int notifPictureVariant = game.getImageNotifsVariant();
            int ctaVariant = 0;
            NotificationParams notificationParams = new NotificationParams(context);
            GenericImageNotificationParams genericImageParams = new GenericImageNotificationParams(context);

            notificationParams.setSmallViewMessage(R.string.event_notif_expire);
            notificationParams.setBigViewMessage(R.string.event_notif_expire);
            notificationParams.setAlarmNo(id);
            notificationParams.setNotifName("event_expire");

            if (notifPictureVariant == 2) {
                ctaVariant = 2;
                genericImageParams.setExpandableImage(R.drawable.expand_notif_event_expire);
            }

            sendNotif(ctaVariant, notificationParams, genericImageParams);
        }
    }

    /**
     * Leaderboard rank notif with its own daily cap in "eventPrefs", separate from the global cap.
     * The stored count and date are captured as finals for the delayed task, which updates them
     * only after a post.
     */
    public void handleEventNotif(final int id) {
        Log.d("WordPlanet", "event notif log: event alarm received");

        SharedPreferences sp = context.getSharedPreferences("eventPrefs", Context.MODE_PRIVATE);
        final int timesSent = sp.getInt("times_sent", -1);
        String dateSent = sp.getString("date_sent", "01/01/2000");

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        final String todaysDate = sdf.format(cal.getTime());

        int totalNotifCap = game.getEventNotificationCap();
        // With a cap of 3, three rank notifs already sent today stop the fourth. A count stored
        // for another date never blocks.
        if (timesSent >= totalNotifCap && dateSent.equals(todaysDate)) {
            Log.e("WordPlanet", "event notif log: cooldown expired, " + timesSent);
            /* Cap expired for today */
            return;
        }

        // Asks for fresh leaderboard data. The delayed task then compares the refreshed new rank
        // with the stored rank.
        Event.refreshLeaderboard();

        // Runs 50 seconds after refreshLeaderboard so the new rank can arrive. A new rank of 0
        // means the data did not load, and nothing is sent or counted. It runs on the main thread,
        // as the other alarms' handlers do, so that they don't set notifType at once.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                /* Wait 50 seconds for user data to come in */
                int newRank = Event.getUserNewRank();
                int oldRank = Event.getUserRank();

                if (newRank == 0) {
                    /* Data not loaded */
                    Log.e("WordPlanet", "event notif log: new rank is 0 for some reason");
                    return;
                }

                int notifPictureVariant = game.getImageNotifsVariant();
                int ctaVariant = 0;
                GenericImageNotificationParams genericImageParams = new GenericImageNotificationParams(context);
                NotificationParams notificationParams = new NotificationParams(context);

                notificationParams.setActionText(R.string.action_play);
                notificationParams.setAlarmNo(id);

                // Ranks 1–3 get podium, 4–6 near-podium, worse than 6 but improved get overtake,
                // and the rest get can-overtake. For example, old 10 and new 8 give overtake, and
                // old 8 and new 9 give can-overtake.
                if (newRank <= 3) {
                    notifType = NOTIF_EVENT_PODIUM;
                    notificationParams.setSmallViewMessage(R.string.event_notif_podium);
                    notificationParams.setBigViewMessage(R.string.event_notif_podium);
                    notificationParams.setNotifName("event_podium");

                    if (notifPictureVariant == 2) {
                        ctaVariant = 2;
                        genericImageParams.setExpandableImage(R.drawable.expand_notif_event_podium);
                    }

                } else if (newRank <= 6) {
                    notifType = NOTIF_EVENT_CLOSE_PODIUM;
                    notificationParams.setSmallViewMessage(R.string.event_notif_near_podium);
                    notificationParams.setBigViewMessage(R.string.event_notif_near_podium);
                    notificationParams.setNotifName("event_near_podium");

                    if (notifPictureVariant == 2) {
                        ctaVariant = 2;
                        genericImageParams.setExpandableImage(R.drawable.expand_notif_event_near_podium);
                    }

                } else if (newRank < oldRank) {
                    notifType = NOTIF_EVENT_OVERTAKE;
                    notificationParams.setSmallViewMessage(R.string.event_notif_overtake);
                    notificationParams.setBigViewMessage(R.string.event_notif_overtake);
                    notificationParams.setNotifName("event_overtake");

                    if (notifPictureVariant == 2) {
                        ctaVariant = 2;
                        genericImageParams.setExpandableImage(R.drawable.expand_notif_event_overtake);
                    }

                } else {
                    notifType = NOTIF_EVENT_CAN_OVERTAKE;
                    notificationParams.setSmallViewMessage(R.string.event_notif_can_overtake);
                    notificationParams.setBigViewMessage(R.string.event_notif_can_overtake);
                    notificationParams.setNotifName("event_can_overtake");

                    if (notifPictureVariant == 2) {
                        ctaVariant = 2;
                        genericImageParams.setExpandableImage(R.drawable.expand_notif_event_can_overtake);
                    }

                }

                boolean notifSent = sendNotif(ctaVariant, notificationParams, genericImageParams);

                // The event count is raised only when sendNotif posted. A stored date other than
                // today restarts the count from 0, so the first send of a day is saved as 1.
                if (notifSent) {
                    int curTimesSent = timesSent;

                    if (!dateSent.equals(todaysDate)) {
                        curTimesSent = 0;
                    }

                    curTimesSent++;
                    sp.edit().putString("date_sent", todaysDate).putInt("times_sent", curTimesSent).apply();

                    Log.e("WordPlanet", "event notif log: sending " + notifType + " notif " + todaysDate + ", times: " + curTimesSent);

                }
            }
        };

        // The 50-second delay falls within exitApp's two-minute wait, so the task can still run
        // before the process may be ended.
        new Handler(Looper.getMainLooper()).postDelayed(task, 50 * 1000L);

    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.i("WordPlanet", "Alarm receiver triggered");

        try {
            // Sets the flag to true here, which lets logCrashlyticsException forward the later
            // exceptions to Analytics.
            isCrashlyticsInitSuccessful = true;
        } catch (Exception e) {
            Log.i("WordPlanet", "Alarm log: Exception while trying to init Crashlytics Fabric: " + e.getMessage());
        }

        boolean cocosLocalStorageInit = false;
        // The game's key-value store must be open before the singletons below read their saved
        // state. An exception ends the receive, but a false result is only logged.
        try {
            Cocos2dxLocalStorage.setContext(ctx);
            cocosLocalStorageInit = Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        } catch (Exception e) {
            logCrashlyticsException(e);
            Log.i("WordPlanet", "Alarm log: Cocos local storage init failed due to exception: " + e.getMessage());
            return;
        }
        Log.i("WordPlanet", "Cocos local storage init:" + cocosLocalStorageInit);

        // Set before the singletons are initialised and before any handler runs, because every
        // builder uses it.
        context = ctx;
        // Failures are tracked but do not stop the receive, so game, quests, flags or track may
        // stay null for the code below.
        try {
            User.setContext(ctx);
            Game.setContext(ctx);
            Quests.setContext(ctx);
            Flags.setContext(ctx);
            Track.setContext(ctx);
            Util.setContext(ctx);
            PSUtil.setContext(ctx);
            Friends.setContext(ctx);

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


        Bundle bundle = intent.getExtras();

        // An alarm without extras cannot name its type. It is tracked as "bundle_missing" and the
        // process is scheduled to exit.
        if (bundle == null) {
            Log.i("WordPlanet", "Alarm triggered without bundle.");
            Track.trackCounterNative("local", "not_sent", "", "bundle_missing", "", "", "", "1", "");
            Analytics.alarmErrorEvent("");
            exitApp();
            return;
        }

        String info = bundle.getString("info");

        try {
            JSONObject jo = new JSONObject(info);
            // The type code travels as JSON in the "info" string. Missing or unparsable JSON is
            // tracked as "missing_type", the tracking is saved and synced, and the process exit is
            // scheduled.
            type = jo.getInt("type");
        } catch (Exception e) {
            logCrashlyticsException(e);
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

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        int lastLogin = game.getLastLogin();
        int consecutiveLogins = game.getConsecutiveLogins();
        int curDay = Util.getDayOfYear();
        int puCompleted = game.getPuzCompleted();
        int totalPuzzles = game.getTotalPuzzles();

        long lastDailyNotif = flags.getLastDailyNotif();
        long lastSenderNotif = flags.getLastSenderNotif();

        // Unlike getTrackDay, there is no year-wrap adjustment here. This label only feeds the
        // early_or_late tracking below.
        boolean curPlayer = (lastLogin == 0) || (lastLogin == curDay) || (lastLogin == curDay - 1);
        int lapsedDays = curDay - lastLogin - 1;

        // Test mode is worked out again on every receive, so a testDays value left in the static
        // field turns it on for each following alarm in the same process.
        inTestMode = false;

        if (testDays != -1) {
            inTestMode = true;
            curPlayer = testCurPlayer;
            lapsedDays = testDays;
            consecutiveLogins = testDays;
        }

        String trackDay = "";
        if (curPlayer) {
            trackDay = "C" + consecutiveLogins;
        } else {
            trackDay = "L" + lapsedDays;
        }

        // Handlers run between 07:00 and 22:59 local time, or at any hour in test mode.
        if ((hour < 23 && hour >= 7) || inTestMode) {
            // With every puzzle completed, the receive returns without saving the tracking and
            // without scheduling exitApp.
            if (puCompleted >= totalPuzzles && !inTestMode)
                return;
            Analytics.alarmEvent("" + type);
            /* Alarm type codes */
            switch (type) {
                // Alarm codes: 3 bonus words, 7 daily challenge, 8 challenge expiry, 9 daily
                // quest, 10 event rank, 11 event over, 12 and 13 event expiry, and any other code
                // a daily notif. Each handler receives the code as its id.
                case 3:
                    handleAlarmAfter(type);
                    break;

                case 7:
                    handleDailyPuzzleNotif(type);
                    break;

                case 8:
                    handleDailyPuzzleExpiryNotif(type);
                    break;

                case 9:
                    handleDailyQuestNotif(type);
                    break;

                case 10:
                    handleEventNotif(type);
                    break;

                case 11:
                    handleEventEndNotif(type);
                    break;

                case 12:
                case 13:
                    handleEventExpireNotif(type);
                    break;

                default:
                    handleDailyNotif(type);
                    break;

            }

            // Saves and syncs the counters the handler recorded. The event-rank handler's send
            // happens 50 seconds later, so its tracking is not part of this sync.
            if (track != null) {
                track.save();
                track.syncTracking();
            }

            // Runs after every handled alarm. The exit is skipped if appLive is true when the
            // timer fires.
            exitApp();

        } else {
            // Alarms outside the window are recorded as early_or_late. The tracking is not saved
            // or synced here, and exitApp is not scheduled.
            Log.i("WordPlanet", "NO-NOTIF :: " + ERRORS.EARLY_OR_LATE);
            Track.trackCounterNative("local", "not_sent", trackDay, "early_or_late", "" + type, "" + lastDailyNotif, "" + lastSenderNotif, "0", "");
            Analytics.notifNotSentEventFor(trackDay, type + "", "early_or_late");
        }
    }
}
