/*
 * Shows one city's weather on a scrolling page. onCreateView binds the views, then fills them from
 * the ACache entry for this fragment's woeid when that entry is younger than
 * GlobalConf.CONFIG_CACHE_TIMEOUT. Otherwise it fetches the feed, parses it with AnalyzeWeather,
 * stores it under the woeid and redraws. updateView always rereads the cache, so the cache is the
 * state shared by the fetch, the pull-to-refresh path in MainActivity and ForecastAdapter.
 * Scrolling fades the activity's blur background in over the first 512 pixels and swaps the arrow
 * icon at the top and bottom.
 */
package com.sellanex.weather.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sellanex.weather.app.Application;
import com.sellanex.weather.business.AnalyzeWeather;
import com.sellanex.weather.business.LocalSettings;
import com.sellanex.weather.conf.GlobalConf;
import com.sellanex.weather.models.Forecast;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.utils.HttpUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

import weather.forecast.climate.widget.R;

public final class WeatherFragment extends Fragment {
	
	/**
	 * Key under which mContent is saved; onCreate restores the woeid only when this key is present
	 * in the bundle.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";

	/**
	 * Key for both the cache entry and the request URL; set by newInstance and restored from saved
	 * state.
	 */
	private String woeid;
	/**
	 * Last Weather read from the cache or parsed from the feed; ForecastAdapter reads it directly,
	 * so the list has no rows while it is null.
	 */
	private Weather weather;
	
	private ACache mCache;
	
	/**
	 * Vertical change of the last scroll event, e.g. moving from y 100 to y 130 stores 30.
	 */
	int offset = 0;

	private RelativeLayout curWeatherLayout;
	private LinearLayout bottomLayout;
	private LinearLayout titleBarLayout;
	private ListView forecastListView;
	private ForecastAdapter forecastAdapter;
	private ScrollViewX mScrollView;
	
	boolean loading = true;
	
	private SwipeRefreshLayout mSwipeLayout;
	
	private ImageView windmillImg;
	private ImageView arrowImg;
	private TextView tempTv;
	private TextView conditionTv;
	private TextView windTv;
	private TextView sunriseTv;
	private TextView sunsetTv;
	private TextView humidityTv;
	private TextView visibilityTv;
	private TextView pubDateTv;

    /**
     * Found in the activity rather than in this page's layout, so every page fades the same
     * background view.
     */
    ImageView mainBlurBgImg;
	
	/**
	 * The woeid goes straight into the field; onSaveInstanceState writes it out so that onCreate
	 * can restore it after a restart.
	 */
	public static WeatherFragment newInstance(String woeid) {
		WeatherFragment fragment = new WeatherFragment();
		fragment.woeid = woeid;
		return fragment;
	}
	
	public String getWoeid() {
		return this.woeid;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once here and reused each time the view is recreated.
        mCache = Application.getInstance().getCacheUtil();
        forecastAdapter = new ForecastAdapter(getActivity());
        // onSaveInstanceState writes both keys together, so checking KEY_CONTENT is enough to read
        // the woeid too.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
            woeid = savedInstanceState.getString("woeid");
        }

        // Can still be null here; onCreateView repeats the lookup in that case.
        mainBlurBgImg = (ImageView) getActivity().findViewById(R.id.blur_bg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // container.
        View layout = inflater.inflate(R.layout.today, null);
        
        mSwipeLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_container);
        // The spinner stays on until updateView runs, a fetch fails or the response body is empty.
        mSwipeLayout.setRefreshing(true);
        loading = true;
        
        Log.i("fragment create view ", "ok");

        visibilityTv = (TextView) layout.findViewById(R.id.visibility);
        sunriseTv = (TextView) layout.findViewById(R.id.sunrise);
        sunsetTv = (TextView) layout.findViewById(R.id.sunset);
        humidityTv = (TextView) layout.findViewById(R.id.humidity);
        pubDateTv = (TextView) layout.findViewById(R.id.datetime);
        
        windmillImg = (ImageView) layout.findViewById(R.id.windmill);
        tempTv = (TextView) layout.findViewById(R.id.cur_temp);
        conditionTv = (TextView) layout.findViewById(R.id.condition);
        windTv = (TextView) layout.findViewById(R.id.wind);
        arrowImg = (ImageView) layout.findViewById(R.id.arrow);
        
        curWeatherLayout = (RelativeLayout) layout.findViewById(R.id.cur_weather_layout);
        bottomLayout = (LinearLayout) layout.findViewById(R.id.bottom_layout);
        
        mScrollView = (ScrollViewX) layout.findViewById(R.id.scroll_view);
        forecastListView = (ListView) layout.findViewById(R.id.forecast_list);
        
        // The cached copy is used only when its lastModified stamp is no older than
        // CONFIG_CACHE_TIMEOUT; a missing or stale entry triggers the network request.
        weather = (Weather) mCache.getAsObject(this.woeid);
        if (null != weather && (System.currentTimeMillis() - weather.getLastModified() <= GlobalConf.CONFIG_CACHE_TIMEOUT)) {
        	updateView();
        } else {
        	mSwipeLayout.setRefreshing(true);
        	// The woeid is appended directly to BASE_URL, followed by the unit parameter taken
        	// from LocalSettings.
        	String url = GlobalConf.BASE_URL + this.woeid + "&u=" + LocalSettings.getUnit();
            HttpUtil.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                	Log.i("onCreateView fragment load success", "onCreateView success " + woeid);
                    // Decoded with the platform default charset.
                    String res = new String(response);
                    // On an empty body nothing is cached and the views keep whatever they showed.
                    if (TextUtils.isEmpty(res)) {
                        mSwipeLayout.setRefreshing(false);
                        return;
                    }
            		weather = AnalyzeWeather.analyze(res, woeid);
            		// The stamp is set before caching so that the next onCreateView within the
            		// timeout skips the network; updateView reads the cache, so the put must come
            		// before it.
            		weather.setLastModified(System.currentTimeMillis());
            		mCache.put(woeid, weather);
               		updateView();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                	Log.e("fragment load data error", "fail");
                	// On failure only the spinner stops; the views keep their current content.
                	mSwipeLayout.setRefreshing(false);
                }
            });        	
        }
        
        // Pull-to-refresh asks MainActivity's UpdateWeather for this page's woeid. Its LOAD_OK
        // message redraws the current page and hides the spinner.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity) getActivity()).updateWeather.update(woeid);
            }
        });
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
        		android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);


        // Repeats the lookup from onCreate, which may have run before the activity held this view.
        if (mainBlurBgImg==null) {
            mainBlurBgImg = (ImageView) getActivity().findViewById(R.id.blur_bg);
        }

        // The page starts with the blur fully transparent, matching a scroll position of 0.
        setAlphaForView(mainBlurBgImg, 0.0f);
        
        // The thin font is loaded from assets on every view creation and applied to the two large
        // labels.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        tempTv.setTypeface(typeFace);
        conditionTv.setTypeface(typeFace);
        
        // One full turn about the centre every 5 seconds, repeated forever; the linear
        // interpolator keeps the speed constant across each restart.
        RotateAnimation rotateAnim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnim.setInterpolator(lin);
        rotateAnim.setDuration(5000);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        windmillImg.startAnimation(rotateAnim);

        Animation arrowUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.arrow_up_anim);
        arrowImg.startAnimation(arrowUpAnim);

        // A transparent cache color hint keeps the list from painting a solid background
        // behind rows while it scrolls.
        forecastListView.setCacheColorHint(Color.TRANSPARENT);
        // Returning true for ACTION_MOVE consumes drags, so the list never scrolls on its own
        // while other events such as taps still reach it.
        forecastListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (MotionEvent.ACTION_MOVE == event.getAction());
			}
		});
        forecastListView.setAdapter(forecastAdapter);

        // Posted so that it runs after layout, when sizes are known; the scroll reset follows
        // because resizing the top block can shift the position.
        mScrollView.post(new Runnable() {
			@Override
			public void run() {
				setCurWeatherLayoutHeight();
				mScrollView.scrollTo(0, 0);
			}
		});
        mScrollView.setOnScrollListener(new ScrollViewX.OnScrollListener() {
        	@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
                Log.d("@", "x:"+oldl+"->"+l+", y:"+oldt+"->"+t);
				offset = t - oldt;
                // Between 0 and 511 the alpha is t/512, e.g. t = 256 gives 0.5; at 512 or more no
                // update is made, so the last value stays. Below Honeycomb the value is t / 2 in
                // integer arithmetic, e.g. t = 255 gives 127.0.
                if (t < 512 && t >= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        float val = 1.0f*t/512;
                        setAlphaForView(mainBlurBgImg, val);
                    }else {
                        float val = t / 2;
                        setAlphaForView(mainBlurBgImg, val);
                    }
                }
			}
			@Override
			public void onScrollStopped() {
				Log.d("@stop", mScrollView.getScrollY()+"");
                // At the top the arrow points up and at the bottom it points down; a stop in
                // between leaves the icon unchanged.
                if (mScrollView.isAtTop()) {
                	arrowImg.setImageResource(R.drawable.up_arrow);
                }
                else if (mScrollView.isAtBottom()) {
                	arrowImg.setImageResource(R.drawable.down_arrow);
                }

			}
			@Override
			public void onScrolling() {
                Log.d("@", "scrolling...");
				
			}
		});
        return layout;
    }
    
    /**
     * Resets the blur directly as well, so the background matches a page shown from its top.
     */
    public void scrollToTop() {
        mScrollView.scrollTo(0, 0);
        setAlphaForView(mainBlurBgImg, 0.0f);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }

    /**
     * The spinner is turned off first, so every path ends the refresh, including a missing cache
     * entry. Callers must put the Weather into the cache before calling, because the weather field
     * is reloaded from there.
     */
    public void updateView() {
    	mSwipeLayout.setRefreshing(false);
    	
    	mCache = Application.getInstance().getCacheUtil();
    	weather = (Weather) mCache.getAsObject(this.woeid);
    	if (null == weather) {
    		Log.i("weather is null", "no");
    		return;
    	}
    	
    	// Only visibility has an "N/A" fallback; the other fields are shown exactly as parsed.
    	visibilityTv.setText("Visibility: " + ((TextUtils.isEmpty(weather.getVisibility()))?"N/A":weather.getVisibility()));
    	sunriseTv.setText("Sunrise: " + weather.getSunrise());
    	sunsetTv.setText("Sunset: " + weather.getSunset());
    	tempTv.setText(weather.getTemp() + "°");
    	conditionTv.setText(weather.getCondition());
    	// The line joins the speed, a fixed km/h label and the compass point from getDirection.
    	windTv.setText("Wind:" + weather.getWindSpeed() + " km/h " + getDirection(weather.getWindDirection()));
    	humidityTv.setText("Humidity: " + weather.getHumidity());
    	
    	// Shows the device's current month/day and short weekday, not a time taken from the feed.
    	Date d = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd E");
    	pubDateTv.setText(sdf.format(d));

    	
    	// Makes the forecast list redraw from the weather field just reloaded.
    	forecastAdapter.notifyDataSetChanged();
    }
    
    /**
     * Maps a degree string to one of eight compass points. N wraps through 0, covering 349 and up
     * as well as 11 and down, so every integer gets a point, e.g. "45" → "NE", "180" → "S", "400"
     * → "N". Only empty or null input returns "". A non-numeric string throws
     * NumberFormatException.
     */
    private String getDirection(String dir) {
    	String directionStr = "";
        if (!TextUtils.isEmpty(dir)) {
            int direction = Integer.valueOf(dir);
            if (direction >= 349 || direction <= 11) {
                directionStr = "N";
            } else if (direction >= 12 && direction <= 77) {
                directionStr = "NE";
            } else if (direction >= 78 && direction <= 101) {
                directionStr = "E";
            } else if (direction >= 102 && direction <= 168) {
                directionStr = "SE";
            } else if (direction >= 169 && direction <= 191) {
                directionStr = "S";
            } else if (direction >= 192 && direction <= 258) {
                directionStr = "SW";
            } else if (direction >= 259 && direction <= 281) {
                directionStr = "W";
            } else if (direction >= 282 && direction <= 348) {
                directionStr = "NW";
            }
        }
        return directionStr;
    }
    
    /**
     * Round-trips through saved state under KEY_CONTENT; its presence is what makes onCreate
     * restore the woeid.
     */
    private String mContent = "???";
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
        // A page that is made again after a restart has only this to find its city by.
        outState.putString("woeid", woeid);
    }
    
	/**
	 * On a drag, it shows the down arrow at scroll 0 and the up arrow within 100 px of the end.
	 * For example, with a height of 800 and content of 2000, scrollY 1100 gives 1100 + 800 + 100 =
	 * 2000, which selects the up arrow.
	 */
	private class TouchListenerImpl implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
				
			case MotionEvent.ACTION_MOVE:
				int scrollY = view.getScrollY();
				int height = view.getHeight();
				int scrollViewMeasuredHeight = mScrollView.getChildAt(0).getMeasuredHeight();

				if (scrollY <= 0) {
					arrowImg.setImageResource(R.drawable.down_arrow);
				}
				else if (scrollY + height + 100 >= scrollViewMeasuredHeight) {
					arrowImg.setImageResource(R.drawable.up_arrow);
				}
				break;
			}
			return false;
		}
	}
	
	/**
	 * Sets the current weather layout height to the display height minus the title bar height.
	 */
	private void setCurWeatherLayoutHeight() {
	   // Reads the status bar height through reflection on the platform's internal dimen class;
	   // any failure is printed and leaves the height at 0.
	   Class<?> c = null;
	   Object obj = null;
	   Field field = null;
	   int statusBarHeight = 0;
	   try {
	        c = Class.forName("com.android.internal.R$dimen");
	        obj = c.newInstance();
	        field = c.getField("status_bar_height");
	        int x = Integer.parseInt(field.get(obj).toString());
	        statusBarHeight = getResources().getDimensionPixelSize(x);
	    } catch (Exception e1) {
	        e1.printStackTrace();
	    }
	   int displayHeight = Application.getInstance().getDisplayHeight();
	   
	   // Unspecified specs let bottomLayout report its natural size.
	   int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
       int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
       bottomLayout.measure(w, h);
       
       // The top block is set to display height minus the title bar height, e.g. 1920 − 150 =
       // 1770, so it fills the first screen and the forecast starts below it. The cast requires
       // its parent to be a LinearLayout.
       LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)curWeatherLayout.getLayoutParams();
       linearParams.height = displayHeight - MainActivity.titleBarHeight;
       curWeatherLayout.setLayoutParams(linearParams);      
	}
	
	
	/**
	 * Reads the outer weather field directly rather than holding its own copy, so its rows follow
	 * whatever updateView or the fetch last assigned.
	 */
	public class ForecastAdapter extends BaseAdapter {
		
		Context context;
		LayoutInflater inflater;
		
		public ForecastAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return (null == weather)? 0 : weather.getForecastList().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the end of the list get convertView back untouched.
			if (weather.getForecastList().size() > position) {
				Forecast forecast = weather.getForecastList().get(position);
				Holder holder = null;
				// A recycled row reuses the Holder stored in its tag, avoiding repeated
				// findViewById calls.
				if (convertView != null) {
					holder = (Holder) convertView.getTag();
				} else {
					holder = new Holder();
					convertView = inflater.inflate(R.layout.forecast_item, null);
					
					holder.climateIcon = (ImageView)convertView.findViewById(R.id.climate_icon);
					holder.climateText = (TextView) convertView.findViewById(R.id.climate_text);
					holder.forecastDay = (TextView) convertView.findViewById(R.id.forecast_day);
					holder.forecastTemp = (TextView) convertView.findViewById(R.id.forecast_temp);
					convertView.setTag(holder);
				}
				// An id of "-1" skips the icon; any other id picks the drawable named
				// climate_<id>, e.g. "12" → climate_12.
				if (!forecast.getConditionId().equals("-1")) {
					holder.climateIcon.setImageResource(getResources().getIdentifier("climate_" + forecast.getConditionId(), "drawable",  getActivity().getPackageName()));
				}
				
				holder.climateText.setText(forecast.getCondition());
				holder.forecastTemp.setText(forecast.getLowTemp()+"°/"+forecast.getHighTemp()+"°");

				// The first entry is labelled "Today" in place of its day name.
				if (position == 0) {
					holder.forecastDay.setText("Today");
				} else {
					holder.forecastDay.setText(forecast.getDay());
				}
			}
			return convertView;
		}

		class Holder {
			public ImageView climateIcon;
			public TextView climateText;
			public TextView forecastDay;
			public TextView forecastTemp;
		}		
	}

    // Applies a fixed alpha to the view through a zero-length animation
    private void setAlphaForView(View v, float alpha) {
        // fillAfter keeps the end alpha after the zero-length run, and a later call replaces the
        // earlier animation on the same view.
        AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
        anim.setDuration(0);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }
}
