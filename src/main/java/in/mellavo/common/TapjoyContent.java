/*
 * Caches one wrapper per Tapjoy placement name in a static map, each holding a TJPlacement whose
 * listener reacts to Tapjoy events. get creates and loads a placement the first time a name is
 * seen and returns the same instance afterwards. The listener re-checks the currency balance after
 * a successful request and a reward request, and after a dismissal it requests new content and
 * re-checks the balance.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;

public class TapjoyContent {
    TJPlacement placement;
    /**
     * Created lazily in get and never cleared, so every placement requested stays cached.
     */
    static HashMap<String, TapjoyContent> contentMap;
    String key;

    private TapjoyContent() {}

    public static void checkTapjoyCash()
    {
        Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
    }

    public static TapjoyContent get(Context context, String placementName) {
        if (contentMap == null){
            contentMap = new HashMap<String, TapjoyContent>();
        }
        // Only the first call for a name constructs and loads it; the constructor already requests
        // content, so the extra requestContent here only requests again if nothing is available
        // yet.
        if (!contentMap.containsKey(placementName)){
            TapjoyContent content = new TapjoyContent(context,placementName);
            contentMap.put(placementName,content);
            content.key = placementName;
            content.requestContent();
        }
        return contentMap.get(placementName);
    }

    public boolean isContentReady() {
        // Ready means loaded and showable, which is stricter than the availability check used in
        // requestContent.
        return (placement.isContentReady());
    }

    public void requestContent() {
        // Skips the request when content is already available, so a loaded placement is not
        // fetched again.
        if (!placement.isContentAvailable()) {
            placement.requestContent();
        }
    }

    public void showContent() {
        Log.d("WordPlanet", "showing tapjoy content");
        placement.showContent();
    }

    private TapjoyContent(Context context, String placementName )
    {
        TJPlacementListener listener = new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                Log.d("WordPlanet","content available succesfull");
                checkTapjoyCash();
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                Log.d("WordPlanet","no content available - failure");
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                Log.d("WordPlanet","Tapjoy content ready ");
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) { }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                try{
                    // Loads the next content as soon as the current one closes and refreshes the
                    // balance; any exception is only logged.
                    placement.requestContent();
                    Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
                } catch (Exception e)
                {
                    Analytics.logException(e);
                }
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
                // Reward requests trigger a balance check rather than granting items here.
                checkTapjoyCash();
            }

            @Override
            public void onClick(TJPlacement tjPlacement) {
                Log.i("WordPlanet", "Tapjoy element clicked");
            }
        };

        // The listener is built first because the placement takes it at construction; content is
        // requested immediately.
        placement = new TJPlacement(context, placementName, listener);
        placement.requestContent();
    }
}
