/*
 * Stand-in for the Tapjoy SDK's Tapjoy entry point. There is no Tapjoy server here: the currency
 * balance is the one a test/harness set with setCurrencyBalanceForTest (no app code calls it),
 * and without one the lookup fails. Answers are posted on the main looper.
 */
package com.tapjoy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Tapjoy {
	private static String currencyName;
	private static Integer balance;

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		String name = currencyName;
		Integer amount = balance;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (amount == null) {
				listener.onGetCurrencyBalanceResponseFailure("no currency balance");
			} else {
				listener.onGetCurrencyBalanceResponse(name, amount);
			}
		});
	}

	/**
	 * Empty here, where the Tapjoy SDK uses these start and stop calls to track the app's
	 * sessions.
	 */
	public static void onActivityStart(Activity activity) {}

	public static void onActivityStop(Activity activity) {}

	/** Test/harness hook: the balance later getCurrencyBalance calls answer with. */
	public static void setCurrencyBalanceForTest(String name, int amount) {
		currencyName = name;
		balance = amount;
	}
}
