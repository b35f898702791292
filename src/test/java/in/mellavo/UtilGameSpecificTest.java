/*
 * Exercises single GameSpecific entry points: local storage round trips, server replies naming an
 * unknown controller, the background restart rule, downloads into the files directory, and the
 * privacy callbacks forwarded to JavaScript. UtilTestSupport's start() and stop() frame each test,
 * and the log is cleared first so that logged() sees only this test's lines.
 */
package in.mellavo;

import static in.mellavo.UtilTestSupport.*;
import static org.junit.Assert.*;

import in.mellavo.common.PSUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilGameSpecificTest {
	@Before
	public void setUp() throws Exception {
		start();
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void localStorageSavedAndLoaded() {
		assertTrue(GameSpecific.saveToLocalStorage("planet_k.json", "{\"v\":1}"));
		assertEquals("{\"v\":1}", GameSpecific.loadFromLocalStorage("planet_k.json"));
		// A key that was never written reads as null.
		assertNull(GameSpecific.loadFromLocalStorage("planet_absent.json"));
	}

	@Test
	public void processResponseWithUnknownController() {
		// With a and d present, the unknown controller is only logged; when they are missing, the
		// JSON read throws and the exception is logged.
		GameSpecific.processResponse("{\"s\":true,\"c\":\"nope\",\"a\":\"x\",\"d\":{}}");
		assertTrue(logged("WordPlanet", "Unknown controller received from server:"));
		assertFalse(logged("WordPlanet", "Exception: org.json.JSONException"));
		GameSpecific.processResponse("{\"s\":true,\"c\":\"nope\"}");
		assertTrue(logged("WordPlanet", "Exception: org.json.JSONException"));
	}

	@Test
	public void gameRestartsAfterFiveMinutesInBackground() {
		GameSpecific.setActivityBackgroundTime(0);
		assertFalse(GameSpecific.shouldGameRestart());
		// A background time of 0 gives no restart; 301 seconds back is past five minutes (300 s),
		// so the game restarts.
		GameSpecific.setActivityBackgroundTime(Util.getCurrentTimestamp() - 301);
		assertTrue(GameSpecific.shouldGameRestart());
	}

	@Test
	public void downloadFileSavesInFilesDirOnce() throws Exception {
		File a = new File(PSUtil.getFilesDirPath(), "a.png");
		// Files are given as url,name pairs, each ended by a semicolon.
		GameSpecific.downloadFile("", filesUrl + "/a,a.png;", "", "", "");
		assertTrue(await(() -> a.length() == PNG.length, 10));
		assertArrayEquals(PNG, Files.readAllBytes(a.toPath()));
		GameSpecific.downloadFile("", filesUrl + "/a,a.png;" + filesUrl + "/b,b.png;", "", "", "");
		assertTrue(await(() -> new File(PSUtil.getFilesDirPath(), "b.png").exists(), 10));
		// a.png already existed, so only b was fetched the second time.
		assertEquals(Integer.valueOf(1), hits.get("/a"));
	}

	@Test
	public void failedDownloadLeavesNoFileAndIsRetried() throws Exception {
		GameSpecific.downloadFile("", filesUrl + "/missing,m.png;", "", "", "");
		assertTrue(await(() -> logged("WordPlanet", "Download failed for m.png"), 10));
		assertFalse(new File(PSUtil.getFilesDirPath(), "m.png").exists());
		GameSpecific.downloadFile("", filesUrl + "/missing,m.png;", "", "", "");
		// A failed download leaves no file, so the same request is fetched again.
		assertTrue(await(() -> hits.get("/missing") == 2, 10));
	}

	@Test
	public void consentAndPrivacyCallbacks() {
		// Booleans reach JS as 1 or 0, and the chosen status is joined to the law with a colon.
		GameSpecific.updateCurrentConsentStatusToGame(true);
		GameSpecific.updateUserChosenConsentStatusToGame(false, "ccpa");
		GameSpecific.updateUserPrivacyDataFromDart("{\"law\":\"gdpr\"}");
		assertEquals(Arrays.asList(call("psPrivacyObj.setCurrentConsentStatus", "1"), call("psPrivacyObj.updateUserChosenConsentStatusToGame", "0:ccpa"),
				call("psPrivacyObj.updateUserPrivacyDataFromDart", "{\"law\":\"gdpr\"}")), js());
	}
}
