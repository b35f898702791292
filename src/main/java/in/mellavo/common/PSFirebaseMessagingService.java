package in.mellavo.common;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

/**
 * Handles incoming push messages and token refreshes. The per-message fields are public so the
 * builders and the image task can read them.
 */
public class PSFirebaseMessagingService extends FirebaseMessagingService {
    private static final int PUSH_NOTIF_ID = 10010;
    private NotificationManager mManager;
    /**
     * Queue of image URLs that loadNextImage consumes from the front. onMessageReceived queues the
     * big image before the small one.
     */
    public List<String> mURLs = new LinkedList<>();
    public Bitmap firstImage = null, secImage = null;
    public String title="", message="", notifType = "", deepLink = "", packageId = "", questName =  "", questId = "", schedule_name = "",
    redirect = "";
    public Track track  =  null;
    public int showScreenVal =  -1;
    public String showScreenQuestId =  "", coinValue = "", timeStamp = "";

    /**
     * Each field is read from the data key of its own name; an absent key leaves it empty (and
     * showScreenVal -1). The service may live on between messages, so the images and the queue
     * of an earlier message are dropped.
     */
    public void setTheRequestParameters(RemoteMessage remoteMessage){
        mURLs.clear();
        firstImage = secImage = null;
        Map<String, String> data = remoteMessage.getData();
        title = valueOf(data, "title");
        message = valueOf(data, "message");
        notifType = valueOf(data, "notifType");
        deepLink = valueOf(data, "deepLink");
        packageId = valueOf(data, "packageId");
        questName = valueOf(data, "questName");
        questId = valueOf(data, "questId");
        schedule_name = valueOf(data, "schedule_name");
        redirect = valueOf(data, "redirect");
        showScreenQuestId = valueOf(data, "showScreenQuestId");
        coinValue = valueOf(data, "coinValue");
        timeStamp = valueOf(data, "timeStamp");
        try {
            showScreenVal = Integer.parseInt(data.get("showScreenVal"));
        } catch (NumberFormatException e) {
            showScreenVal = -1;
        }
    }

    private static String valueOf(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    /**
     * The title and message on the push channel. A tap opens AppActivity with the click-tracking
     * extras (from "push", the notif type as notifName) and the deep link, if any, as its data.
     */
    private NotificationCompat.Builder getNotifBuilder(Context context){
        Intent it = new Intent(context, AppActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra("from", "push");
        it.putExtra("notifName", notifType);
        if (!deepLink.isEmpty()) {
            it.setData(Uri.parse(deepLink));
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) Util.getCurrentTimestamp(), it, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(GameSpecific.getPushNotifIcon())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    public void triggerTextNotif(Context context){
        mManager.notify(PUSH_NOTIF_ID, getNotifBuilder(context).build());
    }

    public RemoteViews getTheRemoteView(Context context, int id, int viewId, Bitmap bitmap){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), id);
        remoteViews.setImageViewBitmap(viewId, bitmap);
        return remoteViews;
    }

    /**
     * Takes URLs from the front until one is not null and starts one download for it. A null
     * entry is removed and skipped; an empty queue ends the chain. The end of the chain posts the
     * notif.
     */
    public void loadNextImage()
    {
        while (mURLs.size() != 0)
        {
            String url = mURLs.get(0);
            mURLs.remove(0);

            if(url != null) {
                new ProcessImagesForPushNotif(getBaseContext()).execute(url);
                return;
            }
        }
        // The chain has ended: the notif shows the images that could be fetched, if any.
        if (firstImage != null || secImage != null)
            triggerPushNotification(getBaseContext());
        else
            triggerTextNotif(getBaseContext());
    }

    /**
     * The big image is the expanded view and the small image the collapsed one; a missing image
     * leaves its view to the title and message.
     */
    public void triggerPushNotification(Context context){
        NotificationCompat.Builder builder = getNotifBuilder(context);
        if (firstImage != null)
            builder.setCustomBigContentView(getTheRemoteView(context, GameSpecific.getPushNotifLayout(false), GameSpecific.getPushNotifImage(false), firstImage));
        if (secImage != null)
            builder.setCustomContentView(getTheRemoteView(context, GameSpecific.getPushNotifLayout(true), GameSpecific.getPushNotifImage(true), secImage));
        mManager.notify(PUSH_NOTIF_ID, builder.build());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("WordPlanet", "PushNotif Message received");
        Context context = getBaseContext();
        GameSpecific.setContext(context);

        mManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26). Re-creating an existing
        // channel id updates only its name, so user-changed settings survive this per-message
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, GameSpecific.getPushNotifChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
            mManager.createNotificationChannel(channel);
        }
        Log.d("WordPlanet", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("WordPlanet", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("WordPlanet", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


        // This service can run while no activity exists, so storage and the static contexts are
        // set up here, before Track.get().
        boolean initLocalStorage = GameSpecific.initLocalStorage(context);
        Log.i("WordPlanet", "Local storage init:" + initLocalStorage);

        GameSpecific.setContext(context);
        Track.setContext(context);
        User.setContext(context);

        // Any failure from Track.get() leaves track null.
        try {
            track = Track.get();
        } catch (Exception e) {
            track = null;
        }

        setTheRequestParameters(remoteMessage);

        // getData() gives null for an absent key. Both values are queued anyway, and loadNextImage
        // skips a null.
        String imageSmall = remoteMessage.getData().get("image_small");
        String imageBig = remoteMessage.getData().get("image_big");

        mURLs.add(imageBig);
        mURLs.add(imageSmall);

        loadNextImage();

        // Errors from the game-specific handler are swallowed so that the tracking save and sync
        // below still run.
        try {
            String autoSchedule = notifType;

            GameSpecific.handleFirebasePropertyNotif(remoteMessage);
        } catch (Exception e)
        {
         // Ignored
        }

        if (track != null) {
            track.save();
            track.syncTracking();
        }
    }

    @Override
    public void onNewToken(String token) {
        // Uses the same save path as the startup token fetch in PSNotifs.
        Log.d("WordPlanet", "Refreshed token: " + token);

        GameSpecific.saveUpdatedFirebaseToken(token);

    }


    /**
     * Downloads one image off the main thread. onPostExecute runs on the main thread.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {
        Context context;

        public ProcessImagesForPushNotif(Context context) {
            this.context = context;
        }

        /**
         * Only the first URL is used. The result is null on a malformed URL, on an I/O error, or
         * when BitmapFactory cannot decode the stream.
         */
        @Override
        protected Bitmap doInBackground(String... imgUrl) {
            URL url;
            Bitmap bitmap = null;
            Log.d("WordPlanet", "Starting downloading of image for push notif 1");
            try {
                url = new URL(imgUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
                return bitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * The big image is queued first, so while the small one is still queued this was the big
         * one.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (mURLs.isEmpty())
                secImage = bitmap;
            else
                firstImage = bitmap;
            loadNextImage();
        }
    }
}
