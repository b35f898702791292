/*
 * Logs each Tapjoy currency-balance callback; a successful response's balance is passed to
 * Ads.updateTapjoyCash, while a failure is only logged.
 */
package in.mellavo.common;

import android.util.Log;

import com.tapjoy.TJGetCurrencyBalanceListener;

class CustomCurrencyBalanceListener implements TJGetCurrencyBalanceListener{

	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
		
    	Log.i("WordPlanet","callback currency");
    	Log.i("WordPlanet","received "+currencyName+" total amount = "+balance);
    	Ads.updateTapjoyCash(balance);
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String error) {
		Log.i("WordPlanet","error "+error);
	}
}
