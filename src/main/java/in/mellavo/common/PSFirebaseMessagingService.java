package in.mellavo.common;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles incoming push messages and token refreshes. The per-message fields are public so the
 * builders and the image task can read them.
 */
public class PSFirebaseMessagingService extends FirebaseMessagingService {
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

    public void setTheRequestParameters(RemoteMessage remoteMessage){

    }

    public void triggerTextNotif(Context context){

    }

    public RemoteViews getTheRemoteView(Context context, int id, int viewId, Bitmap bitmap){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), id);
        remoteViews.setImageViewBitmap(viewId, bitmap);
        return remoteViews;
    }

    /**
     * Takes exactly one URL per call and starts one download for it. An empty queue ends the
     * chain. A null entry is removed and the chain ends without trying the next URL.
     */
    public void loadNextImage()
    {
        if (mURLs.size() == 0)
        {
            return;
        }
        else
        {
            String url = mURLs.get(0);
            mURLs.remove(0);

            if(url != null)
                new ProcessImagesForPushNotif(getBaseContext()).execute(url);
            else
                return;
        }
    }

    public void triggerPushNotification(Context context){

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

        // getData() gives null for an absent key. Both values are queued anyway, and a null head
        // stops loadNextImage.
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

        track.save();
        track.syncTracking();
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
                return bitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }
}
