/*
 * Hosts the Flutter module screen on the engine that FlutterBridge already started. onCreate logs
 * the launch flags and sends the device locales to Dart. From API level N it also lets Dart set
 * the mouse pointer through the two PointerIconProvider methods, and onDestroy unregisters that
 * handler. FlutterBridge opens this screen only after a send has succeeded, so the executor read
 * here is not null then.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.PointerIcon;
import android.widget.FrameLayout;

import app.locale.LocaleResolver;
import app.pointer.PointerIconManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LocalizationChannel;
import io.flutter.embedding.engine.systemchannels.MouseCursorChannel;

/**
 * The screen the Flutter module shows in, opened by FlutterBridge. There is no Flutter view here:
 * the content is a plain FrameLayout. isMovingToFlutter is true from onStart to onStop, so moving
 * between the game and this screen is not taken as leaving the app.
 */
public class FlutterViewActivity extends Activity implements PointerIconManager.PointerIconProvider {
    /**
     * Static and public so other code can read it; only onStart and onStop here write it.
     */
    public static boolean isMovingToFlutter;

    static final String EXTRA_PRIVACY_SCREEN = "privacyScreen";
    static final String EXTRA_SHOW_BANNER = "showFlutterBanner";
    static final String EXTRA_BANNER_TOP = "flutterBannerTop";

    private FrameLayout frameLayout;
    private PointerIconManager pointerIconManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        // Each flag reads false when the extra is absent.
        Log.i("WordPlanet", "Flutter screen opened, privacy:" + getIntent().getBooleanExtra(EXTRA_PRIVACY_SCREEN, false)
                + " banner:" + getIntent().getBooleanExtra(EXTRA_SHOW_BANNER, false)
                + " top:" + getIntent().getBooleanExtra(EXTRA_BANNER_TOP, false));

        DartExecutor executor = FlutterBridge.getDartExecutor();
        new LocaleResolver(this, new LocalizationChannel(executor)).updateLocales(getResources().getConfiguration());
        // PointerIcon exists only from API level N, so older devices get no manager and the field
        // stays null, which onDestroy checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pointerIconManager = new PointerIconManager(this, new MouseCursorChannel(executor));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isMovingToFlutter = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isMovingToFlutter = false;
    }

    @Override
    protected void onDestroy() {
        if (pointerIconManager != null) {
            pointerIconManager.unregister();
        }
        super.onDestroy();
    }

    @Override
    public PointerIcon createIconForType(int type) {
        return PointerIcon.getSystemIcon(this, type);
    }

    @Override
    public void setPointerIcon(PointerIcon icon) {
        // The frame layout is the whole content view, so the icon applies over the entire screen.
        frameLayout.setPointerIcon(icon);
    }
}
