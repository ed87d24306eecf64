/*
 * Splash screen that shows the loading layout while an interstitial ad loads, then opens
 * MainActivity. The ad is shown only if it loaded and the config value "admob" equals "on". Every
 * outcome ends in loadingFinish(): the ad closing, the ad failing to load, the switch being off,
 * or the ad not being ready. Back presses are ignored in the meantime.
 */
package com.sellanex.weather.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mbapp.smartsystem.MbappSS;

import weather.forecast.climate.widget.R;

public class LoadingActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading);
        MbappSS.getInstance().init(this);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitial.setAdListener(new AdListener() {
		@Override
		public void onAdLoaded() {
			if(MbappSS.getInstance().getConfig(LoadingActivity.this, "admob").equals("on")){
				// A loaded ad defers loadingFinish() to onAdClosed, so MainActivity opens only
				// after the user dismisses it.
				if(interstitial.isLoaded()){
					interstitial.show();	
				}else{
					loadingFinish();
				}
			}else{
				loadingFinish();
				}
		}
		
		@Override
		public void onAdClosed() {
		    loadingFinish();	
		}
	
		  @Override
		  public void onAdFailedToLoad(int errorCode) {		    
			  loadingFinish();
		  }
		});	
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);	  
    }
    /**
     * Finishing after starting MainActivity removes the splash from the back stack.
     */
    public void loadingFinish() {
    	Intent intent = new Intent(LoadingActivity.this,MainActivity.class);
        startActivity(intent);
        finish();
	}
    private InterstitialAd interstitial;    
    @Override
	public void onBackPressed() {
	  // Do nothing  
	}
}
