/*
 * Holds drawable ids and call-to-action text for a custom image notification, fills them through
 * setters, and builds the expanded and collapsed RemoteViews layouts from them. Both builders read
 * the length of CTAText, so setCTAText must be called before either builder. Long texts get a
 * smaller size on narrow screens. The expandable image is only stored and returned by its getter;
 * neither view uses it.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

class GenericImageNotificationParams {
    Context context;
    int background;
    int iconResource;
    int expandableImage;
    int largeTextImage;
    int smallTextImage;
    String CTAText;

    public GenericImageNotificationParams(Context context) {
        this.context = context;
    }

    public RemoteViews generateBigView() {
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.generic_notif_large);
        bigView.setImageViewResource(R.id.hint_1, background);
        bigView.setImageViewResource(R.id.hint_2, iconResource);
        bigView.setImageViewResource(R.id.hint_3, largeTextImage);
        bigView.setTextViewText(R.id.lets_play_text, CTAText);

        // change text size based on the size of screen
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density. For example, 1080 px at density 3.0 gives 360
        // dp, which is below 600, so a CTA text of 11 or more characters drops to 12 sp;
        // setTextViewTextSize needs API 16, hence the version check.
        float dpWidth  = displayMetrics.widthPixels / displayMetrics.density;
        if(CTAText.length() > 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && dpWidth < 600) {
            bigView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 12);
        }
        return bigView;
    }

    public RemoteViews generateSmallView() {
        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.generic_notif_small);
        smallView.setImageViewResource(R.id.hint_small_1, background);
        smallView.setImageViewResource(R.id.hint_small_2, iconResource);
        smallView.setImageViewResource(R.id.hint_small_3, smallTextImage);
        smallView.setTextViewText(R.id.lets_play_text, CTAText);

        // change text size based on the size of screen
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Height is only used in the log line below.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        Log.i("WordPlanet", "size of the display is: " + dpWidth + " " + dpHeight);
        // The length threshold is the same as in the big view (11 or more matches > 10), but the
        // size depends on the width band. Under 600 dp gives 10 sp, 600 to 799 dp gives 18 sp, and
        // 800 dp or more keeps the layout's own size.
        if(CTAText.length() >= 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if(dpWidth < 600) {
                smallView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 10);
            } else if(dpWidth < 800) {
                smallView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 18);
            }
        }
        return smallView;
    }

    public int getExpandableImage() {
        return expandableImage;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public void setCTAText(String CTAText) {
        this.CTAText = CTAText;
    }

    public void setExpandableImage(int expandableImage) {
        this.expandableImage = expandableImage;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public void setLargeTextImage(int largeTextImage) {
        this.largeTextImage = largeTextImage;
    }

    public void setSmallTextImage(int smallTextImage) {
        this.smallTextImage = smallTextImage;
    }
}
