/*
 * Builds the collapsed and expanded custom views for an image notification from drawable ids and a
 * call-to-action label, all set through the setters. Every value a view uses must be set before
 * generateSmallView or generateBigView runs: unset images stay 0, and an unset CTAText makes the
 * length check throw. When the label is long, both builders set an explicit label size chosen by
 * screen width in dp.
 */
package in.mellavo;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import in.crossword.wordplanet.R;

/**
 * The package-visible fields are filled by the setters; expandableImage is only stored and
 * returned, and neither view reads it.
 */
class GenericImageNotificationParams {
    Context context;
    int background;
    int iconResource;
    int largeTextImage;
    int smallTextImage;
    String CTAText;
    int expandableImage;

    public GenericImageNotificationParams(Context context){
        this.context = context;
    }

    public RemoteViews generateBigView(){
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.generic_notif_large);
        bigView.setImageViewResource(R.id.hint_1, this.background);
        bigView.setImageViewResource(R.id.hint_2, this.iconResource);
        bigView.setImageViewResource(R.id.hint_3, this.largeTextImage);
        bigView.setTextViewText(R.id.lets_play_text, this.CTAText);
        // Resizes labels of 11 or more characters, and only on API 16 and up, where
        // setTextViewTextSize exists. Width in dp is pixels over density: 1080 px at density 3.0
        // gives 360 dp, below 600, so 12 sp.
        if(this.CTAText.length() > 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int _width_pixels = displayMetrics.widthPixels;
            float _density = displayMetrics.density;
            float _width_dps = _width_pixels/_density;
            if(_width_dps < 600){
                bigView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 12);
            }
        }
        return  bigView;
    }

    public RemoteViews generateSmallView(){
        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.generic_notif_small);
        smallView.setImageViewResource(R.id.hint_small_1, this.background);
        smallView.setImageViewResource(R.id.hint_small_2, this.iconResource);
        smallView.setImageViewResource(R.id.hint_small_3, this.smallTextImage);
        smallView.setTextViewText(R.id.lets_play_text, this.CTAText);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int _width_pixels = displayMetrics.widthPixels;
        int _height_pixels = displayMetrics.heightPixels;
        float _density = displayMetrics.density;
        float _width_dps = _width_pixels/_density ;
        float _height_dps = _height_pixels/_density;
        Log.i("WordPlanet", "size of the display is: " + _width_dps +" " + _height_dps);
        // Same 11-character cut-off as the big view, but with two bands: under 600 dp gets 10 sp,
        // 600 to 799 dp gets 18 sp, and 800 dp or more keeps the layout's size. For example, 1200
        // px at density 2.0 is 600 dp, so 18 sp.
        if(this.CTAText.length() >= 11 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            if(_width_dps < 600){
                smallView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 10);
            }else if(_width_dps < 800){
                smallView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 18);
            }
        }
        return  smallView;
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

    public void setIconResource(int icon) {
        this.iconResource = icon;
    }

    public void setLargeTextImage(int largeTextImage) {
        this.largeTextImage = largeTextImage;
    }

    public void setSmallTextImage(int smallTextImage) {
        this.smallTextImage = smallTextImage;
    }
}
