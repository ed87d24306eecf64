/*
 * Shows the weather screen for the saved cities: a pager of per-city pages with an indicator, a
 * background that follows the selected page, and a settings drawer. onCreate loads the city list
 * from the app cache; with no cities it only starts AddCity, otherwise it picks the start page
 * from an optional "woeid" extra and wires the pager, drawer switches and share button. Selecting
 * a page sets curIndex and, after 500 ms, updateBg uses cached weather still within the cache
 * timeout or downloads and caches fresh data, then _updateBg picks the background from the
 * condition id. The static mHandler redraws the current page's fragment on load messages, and
 * resume and pause are passed on to MobclickAgent and the sprite button helper.
 */
package com.sellanex.weather.views;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mbapp.smartsystem.MbappSS;
import com.mbapp.smartsystem.SpriteButtonListener;
import com.sellanex.weather.app.Application;
import com.sellanex.weather.business.AnalyzeWeather;
import com.sellanex.weather.business.LocalSettings;
import com.sellanex.weather.business.UpdateWeather;
import com.sellanex.weather.conf.GlobalConf;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.service.NotificationServ;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.utils.HttpUtil;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.apache.http.Header;

import weather.forecast.climate.widget.R;

public class MainActivity extends BaseActivity {

	private RelativeLayout titleBarLayout;
	private RelativeLayout curWeatherLayout;
	private RelativeLayout bottomLayout;
	private RelativeLayout view;
	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawerSettings;

	private TextView tempTv;
	private TextView conditionTv;
	private TextView windTv;
	private TextView humidityTv;
	private TextView cityNameTv;
	private TextView versionTv;
	private TextView pubDateTv;
	private Weather curWeather;
	private ImageView bgImg;
	private ImageView blurBgImg;

	private Application mApp;
	private ACache mCache;
	private ImageView settingsImg;
	private ImageView shareImg;
	private ImageView autoUpdateImg;
	private ImageView notificationImg;
	private ImageView unitImg;

	UpdateWeather updateWeather;

	/**
	 * Static, so it keeps the height measured by the most recent onCreate for as long as the class
	 * is loaded, even after this activity is gone.
	 */
	public static int titleBarHeight;
	private TextView retTxt;
	
	private static final int LOCATION_FAIL = 1;
	private static final int LOCATION_OK = 2;
	private static final int LOAD_OK = 0;
	private static final int LOAD_FAIL = -1;
	/**
	 * Assigned only when a city list exists, so it stays null on the AddCity path; it also runs
	 * the delayed background updates posted from this class.
	 */
	public static Handler mHandler;

	/**
	 * Index of the selected city in cityList and page in the pager; 0 unless an intent extra or a
	 * page swipe changes it.
	 */
	int curIndex = 0;

	/**
	 * Replaced in onCreate by whatever the cache holds under "citylist", which may be null.
	 */
	ArrayList<City> cityList = new ArrayList<City>();
	private FrameLayout giftLayout;
	private TextView giftNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		titleBarLayout = (RelativeLayout) findViewById(R.id.title_bar_layout);
		curWeatherLayout = (RelativeLayout) findViewById(R.id.cur_weather_layout);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		tempTv = (TextView) findViewById(R.id.cur_temp);
		conditionTv = (TextView) findViewById(R.id.condition);
		windTv = (TextView) findViewById(R.id.wind);
		humidityTv = (TextView) findViewById(R.id.humidity);
		cityNameTv = (TextView) findViewById(R.id.city_name);
		bgImg = (ImageView) findViewById(R.id.bg);
		blurBgImg = (ImageView) findViewById(R.id.blur_bg);
		settingsImg = (ImageView) findViewById(R.id.settings);
		shareImg = (ImageView) findViewById(R.id.share);
		
		view = (RelativeLayout) findViewById(R.id.weather_view);
		retTxt = (TextView) findViewById(R.id.title);

		// Measuring with UNSPECIFIED specs gives a height before the first layout pass, when
		// getHeight would still return 0.
		titleBarLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		titleBarHeight = titleBarLayout.getMeasuredHeight();

		giftLayout = (FrameLayout)findViewById(R.id.gift_area);
		giftNum = (TextView)findViewById(R.id.gift_count);
		giftLayout.bringToFront();
		giftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MbappSS.getInstance().clickSpriteButton(MainActivity.this);
			}
		});

		mApp = Application.getInstance();
		mCache = mApp.getCacheUtil();
		// Every other setup step depends on this list; an empty or absent list skips to the
		// AddCity branch below.
		cityList = (ArrayList<City>) mCache.getAsObject("citylist");

		if (cityList != null && cityList.size() != 0) {
			cityNameTv.setText(cityList.get(0).getCityName());

			// init viewpager and adapter
			mAdapter = new WeatherFragmentAdapter(getSupportFragmentManager());
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setAdapter(mAdapter);
			mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
			mIndicator.setViewPager(mPager);
			mIndicator.setCurrentItem(0);


			mHandler = new MyHandler();
			updateWeather = new UpdateWeather(this);
			

			cityNameTv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					Intent it = new Intent(MainActivity.this, ManageCity.class);
					startActivity(it);
				}
				
			});
			
	        // An optional "woeid" extra selects the start page; for example, if it equals the
	        // third city's woeid, curIndex becomes 2, and with no match it stays 0.
	        Bundle extras = getIntent().getExtras();
	                 
	        if(extras != null) {
	            String woeid = extras.getString("woeid");
	            if(woeid != null){
		            for(int i = 0;i < cityList.size();i++){
		            	if(woeid.equals(cityList.get(i).getWoeid())){
		            		curIndex = i;
		            		break;
		            	}
		            }
	            }
	        }
	        // Stores the selected city under "curCity" so cache readers see the page shown now;
	        // updateBg rewrites it on each page change.
	        mCache.put("curCity", cityList.get(curIndex));
			cityNameTv.setText(cityList.get(curIndex).getCityName());
			// The runnable reads curIndex when it runs, not when posted, so it draws whichever
			// page is current after the 500 ms delay.
			mHandler.postDelayed(new Runnable(){
				public void run() {
					updateBg(curIndex);
				}
			}, 500);
			mIndicator.setCurrentItem(curIndex);
			mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int state) {
					Log.i("page state", "changed");
				}

				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Several swipes inside 500 ms post several runnables, but each reads the
					// latest curIndex, so they all draw the same final page.
					curIndex = position;
					mHandler.postDelayed(new Runnable(){
						public void run() {
							updateBg(curIndex);
						}
					}, 500);
				}
				
			});
			

			//init drawerlayout
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
			
			mDrawerSettings = (LinearLayout) findViewById(R.id.settings_drawer);
			settingsImg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					mDrawerLayout.openDrawer(mDrawerSettings);
				}
				
			});
			
			versionTv = (TextView)findViewById(R.id.version_txt);
			// Reads this package's own version name; on any exception the text view keeps its
			// layout text.
			try {
				PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	            versionTv.setText(info.versionName);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			
			autoUpdateImg = (ImageView)findViewById(R.id.auto_update_img);
			// Settings are kept as strings, so the switch is on only for exactly "true"; any other
			// value, including "false", shows it off.
			if(LocalSettings.getAutoUpdate().equals("true")){
				autoUpdateImg.setBackgroundResource(R.drawable.switch_on);
			}else{
				autoUpdateImg.setBackgroundResource(R.drawable.switch_off);
			}
			autoUpdateImg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					Log.i("@@auto update", LocalSettings.getAutoUpdate());
					if(LocalSettings.getAutoUpdate().equals("true")){
						LocalSettings.setAutoUpdate("false");
						autoUpdateImg.setBackgroundResource(R.drawable.switch_off);
					}else{
						LocalSettings.setAutoUpdate("true");
						autoUpdateImg.setBackgroundResource(R.drawable.switch_on);
					}
				}
				
			});
			
			notificationImg = (ImageView)findViewById(R.id.notify_img);
			if(LocalSettings.getNotification().equals("true")){
				notificationImg.setBackgroundResource(R.drawable.switch_on);
			}else{
				notificationImg.setBackgroundResource(R.drawable.switch_off);
			}
			notificationImg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					if(LocalSettings.getNotification().equals("true")){
						LocalSettings.setNotification("false");
						notificationImg.setBackgroundResource(R.drawable.switch_off);

						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// The service is stopped too, so no update broadcast brings the
						// notification back. Turning the switch back on starts it again.
						stopService(new Intent(MainActivity.this, NotificationServ.class));
						// Removes only a notification posted under this exact id.
						notificationManager.cancel(100012);
					}else{
						LocalSettings.setNotification("true");
						notificationImg.setBackgroundResource(R.drawable.switch_on);

						// Turning the switch on starts the service right away rather than waiting
						// for the next onCreate.
						Intent notifyIt = new Intent(MainActivity.this, NotificationServ.class);
						startService(notifyIt);
					}
				}
				
			});

			unitImg = (ImageView)findViewById(R.id.unit_img);
			// Any unit other than exactly "c" shows as Fahrenheit.
			if(LocalSettings.getUnit().equals("c")){
				unitImg.setBackgroundResource(R.drawable.unit_c);
			}else{
				unitImg.setBackgroundResource(R.drawable.unit_f);
			}
			unitImg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					// The unit only goes into URLs that updateBg builds later, so weather already
					// cached keeps its old unit until the cache timeout passes.
					if(LocalSettings.getUnit().equals("c")){
						LocalSettings.setUnit("f");
						unitImg.setBackgroundResource(R.drawable.unit_f);
					}else{
						LocalSettings.setUnit("c");
						unitImg.setBackgroundResource(R.drawable.unit_c);
					}
				}
					
			});

			shareImg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					// Shares plain text: the store page address built from this app's package
					// name, with a subject line and a chooser.
					Intent intent = new Intent(Intent.ACTION_SEND);  
					intent.setType("text/plain");    
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
					intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+getPackageName());  
					intent.putExtra(Intent.EXTRA_SUBJECT, "Weather");  
					startActivity(Intent.createChooser(intent, "Share Weather")); 
				}
				
			});

			// Started on every create that has a city list, while the notification setting is on.
			if(LocalSettings.getNotification().equals("true")){
				Intent notifyIt = new Intent(MainActivity.this, NotificationServ.class);
				startService(notifyIt);
			}

		}else{
			// Without saved cities nothing else is set up, so mAdapter, mHandler and the drawer
			// stay null and this activity remains under AddCity.
			Log.i("List Size", "null");
			Intent it = new Intent(this, AddCity.class);
			startActivity(it);			
		}

	}

	/**
	 * Requires curWeather to be set; the title joins city, condition, temperature and wind speed
	 * with one space only between condition and temperature.
	 */
	private void updateView(){
		retTxt.setText(curWeather.getCity() + curWeather.getCondition() + " " + curWeather.getTemp() + curWeather.getWindSpeed());
		tempTv.setText(curWeather.getTemp() + "°");
		conditionTv.setText(curWeather.getCondition());
		windTv.setText(curWeather.getWindSpeed());
		humidityTv.setText("Humidity:" + curWeather.getHumidity());
	}
	
	/**
	 * index chooses the city; callers pass curIndex, which also decides the "curCity" cache entry
	 * and whether a late download redraws.
	 */
	private void updateBg(int index){
		if(cityList != null){
			City curCity = cityList.get(index);
			final String woeid = curCity.getWoeid();
			mCache.put("curCity", cityList.get(curIndex));
			cityNameTv.setText(curCity.getCityName());

			final Weather weather = (Weather) mCache.getAsObject(curCity.getWoeid());
			// Cached weather counts as fresh while the time since getLastModified is at most
			// CONFIG_CACHE_TIMEOUT milliseconds; otherwise it is downloaded again.
			if(weather != null && (System.currentTimeMillis() - weather.getLastModified()) <=  GlobalConf.CONFIG_CACHE_TIMEOUT){
				_updateBg(woeid);
			}else{
				// The request URL is BASE_URL followed by the woeid and "&u=" with the current
				// unit setting.
				String url = GlobalConf.BASE_URL+curCity.getWoeid()+"&u="+LocalSettings.getUnit();
				HttpUtil.get(url, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
						Log.e("fragment load data error","fail");
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Log.i("fragment load success", "success "+woeid);
						// The reply is decoded with the platform default charset; an empty reply
						// is neither cached nor drawn.
						String res = new String(responseBody);
						if (!TextUtils.isEmpty(res)) {
							Weather weather = AnalyzeWeather.analyze(res, woeid);
							mCache.put(woeid, weather);
							// A reply for a city swiped away from leaves the background alone.
							if (woeid.equals(cityList.get(curIndex).getWoeid())) {
								_updateBg(woeid);
							}
						}
					}
				});	
			}
		}
	}
	
	/**
	 * Reads the weather from the cache by woeid, so it draws only what updateBg or another writer
	 * has already stored there.
	 */
	public void _updateBg(String woeid){
		final Weather weather = (Weather) mCache.getAsObject(woeid);
		String cid = "";
		if(weather != null)
			cid = weather.getConditionId();
		// No cached weather or an empty condition id gives -1, which falls through to the last
		// branch and the fine-day background.
		int conditionId = TextUtils.isEmpty(cid) ? -1 : Integer.valueOf(cid);
		// Ranges are tested in this order and the first match wins; for example, id 29 is in 26 to
		// 30 and is 27 or 29, so it gets the cloudy-night images.
		if(conditionId >= 3 && conditionId <= 12){//rain
			bgImg.setBackgroundResource(R.drawable.bg_rain);
			blurBgImg.setBackgroundResource(R.drawable.bg_rain_blur);
		}else if(conditionId >= 26 && conditionId <= 30){//cloudy
			int resid;
			int residBlur;
			if(conditionId == 27 || conditionId == 29){//cloudy night
				resid = R.drawable.bg_cloudy_night;
				residBlur = R.drawable.bg_cloudy_night_blur;
			}else{//cloudy day
				resid = R.drawable.bg_cloudy_day;
				residBlur = R.drawable.bg_cloudy_day_blur;
			}
			bgImg.setBackgroundResource(resid);
			blurBgImg.setBackgroundResource(residBlur);
		}else if((conditionId >= 13 && conditionId <=16) || (conditionId >= 40 && conditionId <= 43)){//snow
			bgImg.setBackgroundResource(R.drawable.bg_snow);
			blurBgImg.setBackgroundResource(R.drawable.bg_snow_blur);
		}else if(conditionId >= 31 && conditionId <= 34){//fine
			// Inside 31 to 34 only 32 and 34 get the day images; 31 and 33 get the night images.
			if(conditionId == 32 || conditionId == 34){
				bgImg.setBackgroundResource(R.drawable.bg_fine_day);
				blurBgImg.setBackgroundResource(R.drawable.bg_fine_day_blur);
			}else{
				bgImg.setBackgroundResource(R.drawable.bg_fine_night);
				blurBgImg.setBackgroundResource(R.drawable.bg_fine_night_blur);
			}
		}else if(conditionId >= 19 && conditionId <= 22){//fog
			bgImg.setBackgroundResource(R.drawable.bg_fog);
			blurBgImg.setBackgroundResource(R.drawable.bg_fog_blur);
		}else if(conditionId == 24 || conditionId == 23){
			bgImg.setBackgroundResource(R.drawable.bg_fine_day);
			blurBgImg.setBackgroundResource(R.drawable.bg_fine_day_blur);
		}else{//fine day
			bgImg.setBackgroundResource(R.drawable.bg_fine_day);
			blurBgImg.setBackgroundResource(R.drawable.bg_fine_day_blur);
		}
	}

	/**
	 * message handler for internal message
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// LOAD_FAIL falls through to LOAD_OK, so both redraw the fragment at curIndex; any
			// other message is ignored.
			switch (msg.what) {
			// refresh view
			case LOAD_FAIL: // a failed load redraws what is cached, which stops the spinner
			case LOAD_OK:
				// Assumes the adapter returns a WeatherFragment for curIndex.
				WeatherFragment fragment = (WeatherFragment)mAdapter.getFragment(curIndex);
				fragment.updateView();
				break;
			default:
				break;
			}
		}
	}

	@Override
    public void onBackPressed() {
		// super is not called, so back does not finish the activity here; showQuitRate is given
		// the activity instead.
		MbappSS.getInstance().showQuitRate(MainActivity.this);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// mAdapter is null when onCreate took the AddCity path; otherwise the pager pages are
		// refreshed each time the activity comes back to the front.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// The listener shows or hides the gift area and its count; the null checks keep a callback
		// from touching views that are not set.
		MbappSS.getInstance().spriteButtonResume(new SpriteButtonListener(){

			@Override
			public void onChange(boolean isShow, int newNum) {
				if(giftNum != null && giftLayout != null){
					if(isShow){
						// A count of zero or less hides only the number badge while the gift area
						// itself stays visible.
						if (newNum <= 0) {
							giftNum.setVisibility(View.GONE);
						} else {
							giftNum.setText("" + newNum);
							giftNum.setVisibility(View.VISIBLE);
						}
						giftLayout.setVisibility(View.VISIBLE);
					}else{
						giftLayout.setVisibility(View.GONE);
					}
				}
			}
			
		});
	}

    @Override
    protected void onPause() {
            // Pairs with onResume: MobclickAgent and the sprite button each get a pause call for
            // every resume call.
            super.onPause();
            MobclickAgent.onPause(this);
            MbappSS.getInstance().spriteButtonPause();
    }
      
}
