/*
 * Mutable holder for the values used to build a notification: text, icons, layout id and tracking
 * fields, read back through getters. The constructor fills defaults from the app's resources:
 * title, action text, small layout, icons and the new-notification flag. String and bitmap setters
 * come in pairs. The String or Bitmap form stores the value as given. The int form treats the
 * value as a resource id and resolves it at once through the context's resources, decoding
 * drawables into bitmaps.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class NotificationParams {
    /**
     * Starts true in the constructor; only setNewNotif changes it.
     */
    private boolean isNewNotif;

    private int notifType;

    private String title;
    private String bigViewMessage;
    private String smallViewMessage;
    private String actionText;

    /**
     * Both icons default to decoded app drawables. smallIcon and logo decode the same drawable but
     * in two separate calls, so each holds its own Bitmap.
     */
    private Bitmap largeIcon;
    private Bitmap smallIcon;
    private int smallLayoutId;
    private Bitmap logo;

    /**
     * These four fields are only stored and returned here. dayType defaults to an empty string,
     * alarmNo to 0, and notifName stays null until it is set.
     */
    private String trackDay;
    private int alarmNo;
    private String dayType;
    private String notifName;

    private Context context;
    /**
     * Taken from the context in the constructor; most of the int setters use it to look up strings
     * and decode drawables.
     */
    private Resources resources;

    public NotificationParams(Context context) {
        this.context = context;
        resources = context.getResources();
        trackDay = getTrackDay();
        title = context.getResources().getString(R.string.game_name);
        actionText = context.getResources().getString(R.string.action_play);
        // Default collapsed layout; setSmallLayoutId replaces it with any other layout resource
        // id.
        smallLayoutId = R.layout.notif_small;
        isNewNotif = true;
        // decodeResource builds a full bitmap on each call, so each construction decodes three
        // drawables.
        largeIcon = BitmapFactory.decodeResource(resources, R.drawable.compass_word);
        smallIcon = BitmapFactory.decodeResource(resources, R.drawable.notif_game_icon);
        logo = BitmapFactory.decodeResource(resources, R.drawable.notif_game_icon);
        dayType = "";
    }

    public String getActionText() {
        return actionText;
    }

    public int getAlarmNo() {
        return alarmNo;
    }

    public String getBigViewMessage() {
        return bigViewMessage;
    }

    public String getDayType() {
        return dayType;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public String getNotifName() {
        return notifName;
    }

    public int getNotifType() {
        return notifType;
    }

    public Bitmap getSmallIcon() {
        return smallIcon;
    }

    public int getSmallLayoutId() {
        return smallLayoutId;
    }

    public String getSmallViewMessage() {
        return smallViewMessage;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackDay() {
        return trackDay;
    }

    public boolean isNewNotif() {
        return isNewNotif;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    /**
     * The id is resolved to its string right away, and that text is what is stored, not the id.
     */
    public void setActionText(int actionTextResId) {
        this.actionText = resources.getString(actionTextResId);
    }

    public void setAlarmNo(int alarmNo) {
        this.alarmNo = alarmNo;
    }

    public void setBigViewMessage(String bigViewMessage) {
        this.bigViewMessage = bigViewMessage;
    }

    public void setBigViewMessage(int bigViewMessageResId) {
        this.bigViewMessage = resources.getString(bigViewMessageResId);
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public void setLargeIcon(Bitmap bitmap) {
        largeIcon = bitmap;
    }

    /**
     * Decodes the drawable at once and replaces the previous bitmap reference.
     */
    public void setLargeIcon(int bitmapResId) {
        largeIcon = BitmapFactory.decodeResource(resources, bitmapResId);
    }

    public void setLogo(Bitmap bitmap) {
        logo = bitmap;
    }

    public void setLogo(int bitmapResId) {
        logo = BitmapFactory.decodeResource(resources, bitmapResId);
    }

    public void setNewNotif(boolean newNotif) {
        isNewNotif = newNotif;
    }

    public void setNotifName(String notifName) {

        this.notifName = notifName;
    }

    public void setNotifType(int notifType) {
        this.notifType = notifType;
    }

    public void setSmallIcon(Bitmap bitmap) {
        smallIcon = bitmap;
    }

    public void setSmallIcon(int bitmapResId) {
        smallIcon = BitmapFactory.decodeResource(resources, bitmapResId);
    }

    public void setSmallLayoutId(int smallLayoutId) {
        this.smallLayoutId = smallLayoutId;
    }

    public void setSmallViewMessage(String smallViewMessage) {
        this.smallViewMessage = smallViewMessage;
    }

    public void setSmallViewMessage(int smallViewMessageResId) {
        this.smallViewMessage = resources.getString(smallViewMessageResId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int titleResId) {
        this.title = context.getResources().getString(titleResId);
    }

    public void setTrackDay(String trackDay) {
        this.trackDay = trackDay;
    }
}
