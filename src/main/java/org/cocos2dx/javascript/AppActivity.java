/*
 * Starts the game on Cocos2dx and is the hub for native callbacks. onCreate wires the static
 * helpers in a fixed order and forwards the launch intent's notification data. Every later
 * lifecycle, new-intent and activity-result call is passed to PSUtil. It also serves as the MoPub
 * listener, forwarding each interstitial and banner callback unchanged to PSMopubInterstitials or
 * PSMopubBanners. backGroundTime is the only state it keeps, and other code sets and reads it
 * through the static accessors.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import in.mellavo.GameSpecific;
import in.mellavo.WTRuntime;
import in.mellavo.common.InstallReferrer;
import in.mellavo.common.PSNotifs;
import in.mellavo.common.PSUtil;
import in.mellavo.common.mopub.PSMopubBanners;
import in.mellavo.common.mopub.PSMopubInterstitials;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity and the program's start. Local storage is opened before anything reads it,
 * then the static parts get their context and activity, and each lifecycle call goes to PSUtil,
 * which passes it on to GameSpecific and the Flutter module. MoPub ad callbacks go to the
 * interstitial and banner managers.
 */
public class AppActivity extends Cocos2dxActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {
    /**
     * Seconds timestamp of when the app went to the background; 0 when none is recorded.
     */
    private static long backGroundTime;

    public static long getBackGroundTime() {
        return backGroundTime;
    }

    public static void setBackGroundTime(long time) {
        backGroundTime = time;
    }

    /**
     * Exposes the layout field inherited from Cocos2dxActivity to other classes.
     */
    public FrameLayout getmFrameLayout() {
        return mFrameLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameSpecific.initLocalStorage(this);
        // Contexts are set before PSUtil.init, and GameSpecific gets the activity only after that
        // init. PSUtil.onCreate then runs once all of them are in place.
        GameSpecific.setContext(this);
        WTRuntime.setContext(this);
        PSUtil.init(this);
        GameSpecific.setActivity(this);
        new InstallReferrer().startConnection(this);
        PSUtil.onCreate(savedInstanceState);
        // A tapped notification starts the activity with the tracking extras.
        PSNotifs.onNewIntent(getIntent());
        // getExtras is null when the intent carries no extras, and that null is passed on as is.
        PSUtil.handleNotifClick(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        // Same notification handling as in onCreate, preceded by PSUtil's own handling of the new
        // intent.
        PSUtil.handleNewIntent(intent);
        PSNotifs.onNewIntent(intent);
        PSUtil.handleNotifClick(intent.getExtras());
    }

    @Override
    protected void onStart() {
        super.onStart();
        PSUtil.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PSUtil.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PSUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PSUtil.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PSUtil.onStop();
    }

    @Override
    protected void onDestroy() {
        // PSUtil hears of the destruction before the superclass tears the activity down.
        PSUtil.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // PSUtil runs first because the default back handling can finish the activity.
        PSUtil.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PSUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // No ad state is kept here; each MoPub callback is passed on unchanged.
        PSMopubInterstitials.onLoaded(interstitial);
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        PSMopubInterstitials.onFailed(interstitial, errorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        PSMopubInterstitials.onShown(interstitial);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        PSMopubInterstitials.onClicked(interstitial);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        PSMopubInterstitials.onDismissed(interstitial);
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        PSMopubBanners.onLoaded(banner);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        PSMopubBanners.onFailed(banner, errorCode);
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        PSMopubBanners.onClicked(banner);
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        PSMopubBanners.onExpanded(banner);
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        PSMopubBanners.onCollapsed(banner);
    }
}
