/*
 * Screen for picking a city to follow. It offers three ways to pick one: a fixed grid of popular
 * cities, a search box whose text goes to a suggestion service and comes back as XML, and a
 * detected current city. All three share savedCities, which is loaded from the ACache entry
 * "citylist". A pick whose woeid is not there yet is appended and the whole list is written back,
 * then MainActivity is started with the woeid as the "woeid" extra. mHandler turns a
 * LOCATE_SUCCESS message into a call to locate(), which looks the place up and shows the city.
 */
package com.sellanex.weather.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sellanex.weather.app.Application;
import com.sellanex.weather.business.AnalyzeCity;
import com.sellanex.weather.business.AutoLocation;
import com.sellanex.weather.conf.GlobalConf;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.SugCity;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.utils.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import weather.forecast.climate.widget.R;

public class AddCity extends Activity{

	/**
	 * Feeds the hot city grid from hotCities and shows a tick image on each city whose woeid is
	 * already in savedCities.
	 */
	public class HotCityAdapter extends BaseAdapter{
		Context ctx;
		LayoutInflater inflater;
		public	HotCityAdapter(Context ctx){
			this.ctx=ctx;
			inflater=LayoutInflater.from(ctx);
		}
		@Override
		public int getCount() {
			return hotCities.size();			//热点城市数目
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
			// Positions past the end of hotCities return convertView as it came in, which is null
			// when no cell is being recycled.
			if(hotCities.size()>position){
				City hc=hotCities.get(position);
				Holder holder;
				if(convertView!=null){
					holder=(Holder)convertView.getTag();
				}else{
					holder=new Holder();
					convertView=inflater.inflate(R.layout.hot_city_grid_item, null);
					holder.cityName=(TextView)convertView.findViewById(R.id.hot_city_name);
					holder.addedImg=(ImageView)convertView.findViewById(R.id.hot_city_seleted);
					convertView.setTag(holder);
				}
				// Only a city whose woeid is not "-1" gets its name written into the cell.
				if(!hc.getWoeid().equals("-1")){
					holder.cityName.setText(hc.getCityName());
				}
				// A recycled cell may still show the tick of the city it held before.
				holder.addedImg.setVisibility(View.GONE);
				// Linear scan by woeid; the first match shows the tick and ends the scan.
				for(int i=0;i<savedCities.size();i++){
					if(savedCities.get(i).getWoeid().equals(hc.getWoeid())){
							holder.addedImg.setVisibility(View.VISIBLE);
							break;
					}
				}
			}
			return convertView;
		}
		class Holder{
			public TextView cityName;
			public ImageView addedImg;
		}
	}
	/**
	 * Lists the search suggestions held in sugList; tapping a row saves that city and opens it.
	 */
	public class SugAdapter extends BaseAdapter{
		Context ctx;
		LayoutInflater inflater;
		public	SugAdapter(Context ctx){
			this.ctx=ctx;
			inflater=LayoutInflater.from(ctx);
		}
		@Override
		public int getCount() {
			return sugList.size();			//搜索城市提示列表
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// sugList is cleared on every keystroke and refilled by analyze(), so position is only
			// meaningful against the list as of the latest notifyDataSetChanged().
			SugCity sc=sugList.get(position);
			Holder holder=null;
			if(convertView!=null){
				holder=(Holder)convertView.getTag();
			}else{
				holder=new Holder();
				convertView=inflater.inflate(R.layout.sug_list_item, null);
				holder.sugItem=(TextView)convertView.findViewById(R.id.sug_item);
				convertView.setTag(holder);
			}
			holder.sugItem.setText(sc.getCityAndCountry());
			// A final copy so the anonymous listener can capture it.
			final Holder finalHolder=holder;

			// A new listener is attached on every getView call, so a recycled row always answers
			// with the position it shows now.
			View.OnClickListener listener=new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	 //判断是哪个按钮被点击了
	            	 boolean exists=false;
	                     if(v == finalHolder.sugItem){
	                    	String value=sugList.get(position).getWoeid();
	                     	// A suggestion without a woeid is ignored: nothing is saved and no
	                     	// screen opens.
	                     	if(value!=null && !value.equals("")){
	                     	if(savedCities!=null){
	                         		for(City c:savedCities){
	                         			if(c.getWoeid().equals(sugList.get(position).getWoeid())){
	                             			exists=true;
	                             			break;
	                             		}
	                             	}
	                         }
	                     	if(!exists){
	                     		// The saved City takes the suggestion's city name, not the
	                     		// combined label shown in the row.
	                     		savedCities.add(new City(sugList.get(position).getCityName(),sugList.get(position).getWoeid()));
	                     		// The whole list is written back so the saved cities outlive this
	                     		// activity.
	                     		mCache.put("citylist", savedCities);
	                     	}
		                     Intent it=new Intent(AddCity.this,MainActivity.class);
		                     it.putExtra("woeid", sugList.get(position).getWoeid());
		                     // finish() drops this screen from the back stack, so Back from the
		                     // new MainActivity does not return here.
		                     finish();
		                     startActivity(it);
	                     }
	                 }
	            }
	         };
	         holder.sugItem.setOnClickListener(listener);
			return convertView;
		}
		class Holder{
			public TextView sugItem;
		}
	}
	private LinearLayout hotCityLayout;
	private LinearLayout searchingLayout;
	private GridView hotCitiesGv;
	/**
	 * Fixed list built in onCreate; grid positions index straight into it.
	 */
	private ArrayList<City> hotCities;
	private HotCityAdapter hotCityAdapter;
	private ACache mCache;
	private EditText searchEditText;
	private ListView sugListView;
	/**
	 * Most recent query after URL encoding; it also keys cacheMap.
	 */
	private String key;
	private SugAdapter sugAdapter;
	/**
	 * Shared by SugAdapter and analyze(); this one list object is cleared and refilled, never
	 * replaced.
	 */
	private ArrayList<SugCity> sugList=new ArrayList<SugCity>();
	/**
	 * Parsed suggestions stored under the encoded query that produced them; every entry points at
	 * sugList itself.
	 */
	private Map<String,ArrayList<SugCity>> cacheMap=new HashMap<String,ArrayList<SugCity>>();
	private ImageView backImg;
	private int updateNum=0;
	private TextView locateCityTv;
	/**
	 * Stays null until a locate reply is parsed into a City; the locate label's click handler does
	 * nothing while it is null or has no name.
	 */
	private City locatedCity;
	private LinearLayout locateLayout;

	/**
	 * Codes for mHandler. A LOCATE_SUCCESS message must carry a String in obj, which is passed to
	 * locate().
	 */
	private final static int LOCATE_SUCCESS=0;
	private final static int LOCATE_FAIL=-1;
	/**
	 * Cities chosen so far, read from and written to the cache entry "citylist"; every path here
	 * adds a city only if its woeid is not yet present.
	 */
	ArrayList<City> savedCities;
	/**
	 * Built with the no-argument Handler constructor while the activity is created on the main
	 * thread, so it is bound to the main looper and its cases may touch views.
	 */
	public Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOCATE_SUCCESS:
				String city=(String)msg.obj;
				locate(city);
				break;
			case LOCATE_FAIL:
				locateCityTv.setText(R.string.locate_failed);
				break;
			default:
				break;
			}
		}
	
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_city);
		hotCityLayout=(LinearLayout)findViewById(R.id.hot_city_layout);
		hotCitiesGv=(GridView)findViewById(R.id.hot_city_grid);
		searchingLayout=(LinearLayout)findViewById(R.id.searching_layout);
		locateCityTv=(TextView)findViewById(R.id.locate_city);
		locateCityTv.setText(R.string.locating);
		mCache=Application.getInstance().getCacheUtil();
		// Unchecked cast: whatever is stored under "citylist" is assumed to be an ArrayList<City>;
		// a missing entry gives null and is replaced by an empty list below.
		savedCities=(ArrayList<City>)mCache.getAsObject("citylist");
		if(savedCities==null){
			savedCities=new ArrayList<City>();
		}
		//初始化list的数据
		hotCities=new ArrayList<City>();
		// Display names paired with fixed woeid strings; only the woeid is used to detect
		// duplicates and to open the city.
		hotCities.add(new City("New York","2459115"));
		hotCities.add(new City("Los Angeles","2442047"));
		hotCities.add(new City("Mumbai","2295411"));
		hotCities.add(new City("Delhi","29229014"));
		hotCities.add(new City("St.Paul","2487129"));
		hotCities.add(new City("Rio de Janeiro","455825"));
		hotCities.add(new City("Cairo","1521894"));
		hotCities.add(new City("Abu Dhabi","1940330"));
		hotCities.add(new City("Dubai","1940345"));
		hotCities.add(new City("Johannesburg","1582504"));
		hotCities.add(new City("Paris","615702"));
		hotCities.add(new City("Berlin","638242"));
		hotCities.add(new City("Rome","721943"));
		hotCities.add(new City("Jerusalem","1968222"));
		hotCities.add(new City("Jakarta","1047378"));
		hotCities.add(new City("Melbourne","1103816"));
		hotCities.add(new City("London","44418"));
		hotCities.add(new City("Auckland","2348079"));
		hotCities.add(new City("Istanbul","2344116"));
		hotCities.add(new City("Ho Chi Minh","1252431"));
		hotCities.add(new City("Zurich","784794"));
		hotCities.add(new City("Bangkok","1225448"));
		hotCities.add(new City("Moscow","2122265"));
		hotCities.add(new City("Taipei City","2306179"));
		hotCities.add(new City("Kuala Lumpur","1154781"));

		hotCityAdapter=new HotCityAdapter(this);
		hotCitiesGv.setAdapter(hotCityAdapter);
		// Tapping a hot city takes the same save-then-open steps as a suggestion, but stores the
		// hotCities object itself.
		hotCitiesGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i("Touch Item","position "+position+" id "+id);
				City touchCity=hotCities.get(position);
				boolean saved=false;
				for(int i=0;i<savedCities.size();i++){
					if(savedCities.get(i).getWoeid().equals(touchCity.getWoeid())){
						saved=true;
						break;
					}
				}
				if(!saved){
					savedCities.add(touchCity);
					mCache.put("citylist",savedCities);
				}
			     Intent it=new Intent(AddCity.this,MainActivity.class);
			     it.putExtra("woeid", touchCity.getWoeid());
			     finish();
			     startActivity(it);
			}
			
		});

		searchEditText=(EditText)findViewById(R.id.search_city);
		// The watcher reads sugListView and sugAdapter, which are assigned a few lines below; it
		// first runs on user input, after onCreate has returned.
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
						// Any non-empty text switches to the suggestion view and starts a request;
						// clearing the box brings back the hot city grid.
						if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
							searchEditText.setCompoundDrawablesWithIntrinsicBounds(null, null,
									null, null);
							searchingLayout.setVisibility(View.VISIBLE);
							hotCityLayout.setVisibility(View.GONE);
							sugListView.setVisibility(View.VISIBLE);
							// Old suggestions are cleared at once so rows from the previous query
							// can't be tapped while the new reply is pending.
							sugList.clear();
							sugAdapter.notifyDataSetChanged();
							key=searchEditText.getText().toString();				// 获取文本框中的内容
							try {
								// Encoding makes the text usable as a URL suffix; for example "New
								// York" becomes "New+York".
								key = URLEncoder.encode(key, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException("Broken VM does not support UTF-8");
							}
							// A reply for text typed over since is dropped.
							final String sent=key;
							HttpUtil.get(GlobalConf.SUG_URL+key, new AsyncHttpResponseHandler(){
							    @Override
							    public void onFinish() {
							    }
						         @Override
						         public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						        		 Throwable error) {
						        	Log.e("Search City Sug","fail");
						         }

						         @Override
						         public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
										if(!sent.equals(key)){
											return;
										}
										Log.i("load success","success");
										String res=new String(responseBody);
										// An empty body only hides the searching indicator and
										// leaves the cleared list empty.
										if(!TextUtils.isEmpty(res)){
											searchingLayout.setVisibility(View.GONE);
											analyze(res);
										}else{
											searchingLayout.setVisibility(View.GONE);
											Log.i("Search City Ret","is null");
										}
						         }
						    });
						}else{
							searchingLayout.setVisibility(View.GONE);
							sugListView.setVisibility(View.GONE);
							hotCityLayout.setVisibility(View.VISIBLE);
						}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		sugListView=(ListView)findViewById(R.id.sug_list);
		sugAdapter=new SugAdapter(this);
		sugListView.setAdapter(sugAdapter);
		locateLayout=(LinearLayout)findViewById(R.id.locate_layout);
		locateLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
			}
		});
		// The location lookup runs off the main thread, and nothing here waits for it.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AutoLocation.init(AddCity.this);
				AutoLocation.getLocationCity();
			}
		}).start();
		backImg=(ImageView)findViewById(R.id.add_city_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AddCity.this.finish();
			}
		});
		
		// Unlike the other pick paths this one does not call finish(), so this screen stays under
		// the MainActivity it opens.
		locateCityTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps made before a city has been resolved, or while its name is empty, are
				// ignored.
				if(locatedCity==null || TextUtils.isEmpty(locatedCity.getCityName())){
				}else{
					boolean exist=false;
					for(City item:savedCities){
						if(item.getWoeid().equals(locatedCity.getWoeid())){
							exist=true;
							break;
						}
					}
					if(!exist){
						savedCities.add(locatedCity);
						mCache.put("citylist",savedCities);
					}
					Intent it=new Intent(AddCity.this,MainActivity.class);
					it.putExtra("woeid", locatedCity.getWoeid());
					startActivity(it);
				}
			}
		});
	}
	/**
	 * Parses the suggestion XML into sugList, turning each <s> element into one SugCity named from
	 * its k attribute. Its d attribute holds &-separated key=value pairs: woeid sets the id, and
	 * the s and c values are appended to the label with commas. So k="Springfield" with
	 * d="woeid=12&s=IL&c=US" is shown as "Springfield,IL,US". Other tags are passed over.
	 */
	public void analyze(String s){
		XmlPullParser parser=Xml.newPullParser();
		try {
			parser.setInput(new ByteArrayInputStream(s.getBytes()),"utf-8");
			int eventType=parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// Starts from an empty list so one reply never mixes with the previous one.
					sugList.clear();
					parser.next();
					break;
				case XmlPullParser.START_TAG:
					if(parser.getName().equals("s")){	
						String cityAndCountry=parser.getAttributeValue(null,"k");
						SugCity item=new SugCity(cityAndCountry);
						String cityInfo=parser.getAttributeValue(null, "d");
						if(!cityInfo.equals("")){
							Map<String,String> vMap=new HashMap<String,String>();
							for(String pair:cityInfo.split("&")){
								String[] keyValue=pair.split("=");
								// A pair with no '=' or an empty value splits into a single part
								// and is dropped; "a=" gives ["a"].
								if(keyValue.length>1){
									vMap.put(keyValue[0], keyValue[1]);
								}
							}
							if(vMap.containsKey("woeid"))
								item.setWoeid(vMap.get("woeid"));
							if(vMap.containsKey("s"))
								cityAndCountry+=","+vMap.get("s");
							if(vMap.containsKey("c"))
								cityAndCountry+=","+vMap.get("c");
							item.setCityAndCountry(cityAndCountry);
						}
						sugList.add(item);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
			eventType=parser.next();
			}
			// The adapter is refreshed only when at least one suggestion was parsed; a parse error
			// is printed and whatever was added so far stays in sugList without a refresh.
			if(sugList.size()>0){
				cacheMap.put(key, sugList);
				sugAdapter.notifyDataSetChanged();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends s to LOCATE_URL and requests it; on success AnalyzeCity turns the reply into
	 * locatedCity, whose name replaces the "locating" text.
	 */
	public void locate(String s){
		String locateurl=GlobalConf.LOCATE_URL+s;
		HttpUtil.get(locateurl, new AsyncHttpResponseHandler(){
		    @Override
		    public void onFinish() {

		    }
	         @Override
	         public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
	        		 Throwable error) {
	        	 Log.e("Get Locate City ","fail");
	        	 locateCityTv.setText(R.string.locate_failed);
	         }

	         @Override
	         public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String res=new String(responseBody);
					if(!TextUtils.isEmpty(res)){
						locatedCity=AnalyzeCity.analyze(res);
						// A reply that AnalyzeCity cannot turn into a City leaves locatedCity null
						// and the label unchanged.
						if(locatedCity!=null){
							locateCityTv.setText(locatedCity.getCityName());
						}
					}else{
						locateCityTv.setText(R.string.locate_failed);
					}
	         }
	    });	
	}
}
