/*
 * Robolectric tests of PSUtil's static helpers while the game activity runs: device facts,
 * checking for and launching installed apps, dialogs and toasts, and the cached connectivity
 * check. Each test starts the game through UtilTestSupport.start, which gives PSUtil the activity
 * it reads from, and tearDown stops it so nothing carries over between tests. Shadows of system
 * services set the values PSUtil reads, so each answer is checked against a value the test put
 * there itself.
 */
package in.mellavo.common;

import static in.mellavo.UtilTestSupport.idle;
import static in.mellavo.UtilTestSupport.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.content.pm.*;
import android.media.AudioManager;
import android.net.*;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import in.mellavo.UtilTestSupport;

import org.cocos2dx.javascript.AppActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UtilPSUtilTest {
	@After
	public void tearDown() {
		UtilTestSupport.stop();
	}

	@Test
	public void deviceFactsSentAtStartAndRead() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Written before start so the device event logged to "firebase" during start-up already
		// carries this id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
		AppActivity a = UtilTestSupport.start();
		assertTrue(logged("firebase", "device_id=dev-1"));
		assertEquals("dev-1", PSUtil.getAndroidId());
		// Set after start, and getCountry still sees it, so the SIM country is read on each call
		// and not only at start.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
		assertEquals("in", PSUtil.getCountry());
		assertEquals(a.getResources().getDisplayMetrics().widthPixels + "x" + a.getResources().getDisplayMetrics().heightPixels,
				PSUtil.getDeviceWidth() + "x" + PSUtil.getDeviceHeight());
		assertFalse(PSUtil.isTablet());
		// 3.9 by 4.9 inches: a 6.3 inch diagonal
		RuntimeEnvironment.setQualifiers("w624dp-h784dp-mdpi");
		assertTrue(PSUtil.isTablet());
		assertEquals("1.0 2", PSUtil.getBuildVersion() + " " + PSUtil.getVersionCode());
		assertEquals(app.getFilesDir().getAbsolutePath(), PSUtil.getFilesDirPath());
		// The battery level comes from the capacity property of BatteryManager.
		shadowOf((BatteryManager) a.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
		assertEquals(57, PSUtil.getBatteryLevel());
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Vibrate mode counts as not playable; normal mode does.
		assertFalse(PSUtil.isSoundPlayable());
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		assertTrue(PSUtil.isSoundPlayable());
		// A deep link reaches Adjust through AppActivity.onNewIntent.
		UtilTestSupport.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wordplanet://open/x")));
		assertTrue(logged("WordPlanet", "opened with wordplanet://open/x"));
	}

	@Test
	public void anotherGameFoundAndLaunched() throws Exception {
		AppActivity a = UtilTestSupport.start();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.other.game";
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.installPackage(info);
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = "com.other.game";
		main.activityInfo.name = "com.other.game.Main";
		// Without this launcher entry the package would be installed but have no activity to
		// start.
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game"), main);
		assertTrue(PSUtil.isAppInstalled("com.other.game"));
		assertFalse(PSUtil.isAppInstalled("com.missing.game"));
		// A package that isn't installed returns false and starts nothing.
		assertFalse(PSUtil.launchAnotherGame("com.missing.game"));
		assertTrue(PSUtil.launchAnotherGame("com.other.game"));
		assertEquals("com.other.game.Main", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alertAndMessageOnLiveActivityOnly() throws Exception {
		AppActivity a = UtilTestSupport.start();
		PSUtil.showAlert("Title", "Body");
		PSUtil.showMessage("Saved");
		// The alert and the toast are posted to the main thread, so they only show after idling.
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Body", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		Button ok = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// After finish, both calls are ignored: no new dialog and no new toast.
		a.finish();
		PSUtil.showAlert("Title", "Late");
		PSUtil.showMessage("Late");
		idle();
		assertSame(d, ShadowDialog.getLatestDialog());
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectivityCachedForAboutFiveSeconds() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) UtilTestSupport.start().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network left, only a fresh check can see the loss.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Start-up asked a moment ago, so its answer stands; five seconds on, it asks again.
		assertTrue(PSUtil.isOnline());
		// Moving the last check back five seconds makes the cached answer count as expired.
		UtilTestSupport.set(PSUtil.class, "lastNetworkCheck", PSUtil.getCurrentTimestamp() - 5);
		// hasNetworkConnectivity asks the system now, and finds no network.
		assertFalse(PSUtil.hasNetworkConnectivity());
		shadowOf(cm).setActiveNetworkInfo(online);
		// The network is back, but isOnline returns the answer cached by the check just made.
		assertFalse(PSUtil.isOnline());
	}
}
