/*
 * Lists the saved cities in a grid and lets the user open, delete or add one. The list comes from
 * the cache key "citylist", and outside edit mode a placeholder City with woeid "-1" is appended
 * as an add button. A tap on a city opens MainActivity with that city's woeid, and a tap on the
 * last cell opens AddCity. In edit mode the placeholder is dropped, and a tap deletes the city and
 * writes the list back to the cache. The adapter reads each city's weather from the cache by
 * woeid. When none is cached, it fetches it, caches it and fills the cell.
 */
package com.sellanex.weather.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sellanex.weather.app.Application;
import com.sellanex.weather.business.AnalyzeWeather;
import com.sellanex.weather.business.LocalSettings;
import com.sellanex.weather.conf.GlobalConf;
import com.sellanex.weather.models.City;
import com.sellanex.weather.models.Weather;
import com.sellanex.weather.utils.ACache;
import com.sellanex.weather.utils.HttpUtil;

import java.util.ArrayList;

import weather.forecast.climate.widget.R;

public class ManageCity extends Activity{
	
	private GridView manageCityGv;
	/**
	 * Shared by the click handlers and the adapter. Outside edit mode its last element is the
	 * placeholder, and in edit mode it holds only real cities.
	 */
	private ArrayList<City> cities;
	private ManageCityAdapter manageCityAdapter;
	
	private ImageView editImg;
	private ImageView backImg;
	/**
	 * Read by getView to show delete icons and by the item click handler to choose between
	 * deleting and navigating.
	 */
	private boolean editMode = false;
	
	private ACache mCache;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.manage_city);
		
		//绑定GridView
		manageCityGv = (GridView)findViewById(R.id.mange_city_grid);
		
		editImg = (ImageView)findViewById(R.id.city_manage_edit);
		
		
		mCache = Application.getInstance().getCacheUtil();
		
		cities = (ArrayList<City>)mCache.getAsObject("citylist");
		
		//placeholder for add city item
		cities.add(new City("add","-1"));
		
		manageCityAdapter  = new ManageCityAdapter(this);
		
		manageCityGv.setAdapter(manageCityAdapter);
		
		manageCityGv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (editMode) {//编辑模式，点击删除城市
					// The placeholder is absent in edit mode, so this counts only real cities.
					// With two cities, one delete leaves size 1, and the next tap shows the toast
					// instead.
					if (cities.size() > 1) {
						cities.remove(position);
						manageCityAdapter.notifyDataSetChanged();
						// Written while in edit mode, so the placeholder never enters the cached
						// list.
						mCache.put("citylist", cities);
					} else {
						Toast.makeText(ManageCity.this, R.string.one_location_remain, Toast.LENGTH_SHORT).show();
					}
				} else {
					// The id equals the position because getItemId returns it. With three cities
					// plus the placeholder, size is 4 and tapping id 3 opens AddCity.
					if (id == cities.size()-1) {//点击add图标
						Intent it = new Intent(ManageCity.this, AddCity.class);
						ManageCity.this.finish();
						ManageCity.this.startActivity(it);
					} else {
						Intent it = new Intent(ManageCity.this, MainActivity.class);
						it.putExtra("woeid", cities.get(position).getWoeid());
						ManageCity.this.finish();
						ManageCity.this.startActivity(it);
					}
				}
			}
			
		});
		
		backImg = (ImageView)findViewById(R.id.city_manage_back);
		
		backImg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ManageCity.this.finish();
			}
			
		});
		
		editImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Leaving edit mode re-adds the placeholder at the end. Entering it removes the
				// last element, which is that placeholder.
				if (editMode) {
					editImg.setImageResource(R.drawable.edit_city);
					editMode = false;
					cities.add(new City("add","-1"));
				} else {
					editImg.setImageResource(R.drawable.edit_city_done);
					editMode = true;
					cities.remove(cities.size()-1);
				}
				
				//通知适配器改变数据
				manageCityAdapter.notifyDataSetChanged();
			}		
		});
	}
	
	public class ManageCityAdapter extends BaseAdapter {

		LayoutInflater inflater;
		Context context;
		
		
		
		public ManageCityAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Includes the placeholder outside edit mode.
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, which onItemClick compares against cities.size()-1.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (cities.size() > position) {
				City city = cities.get(position);
				// A null result for a real city starts the network fetch below. For the
				// placeholder the lookup result goes unused.
				Weather weather = (Weather)mCache.getAsObject(city.getWoeid());
				final String woeid = city.getWoeid();
				
				// Final so the async callback can compare its woeid with the one the cell shows
				// when the reply arrives.
				final Holder holder;
				
				if (convertView != null) {
					holder = (Holder)convertView.getTag();
				} else {
					holder = new Holder();
					convertView = inflater.inflate(R.layout.manage_city_grid_item, null);
					holder.climateImg = (ImageView)convertView.findViewById(R.id.manage_city_climate);
					holder.cityName = (TextView)convertView.findViewById(R.id.manage_city_name);
					holder.cityTemp = (TextView)convertView.findViewById(R.id.manage_city_temp);
					holder.delCityImg = (ImageView)convertView.findViewById(R.id.manage_city_del);
					convertView.setTag(holder);
				}
				// The city this cell shows now; a reply for another city leaves it alone.
				holder.woeid = woeid;
				
				
				if (!city.getWoeid().equals("-1")) {
					
					holder.cityName.setText(city.getCityName());
					// Cleared first, as a recycled cell may still show another city's weather.
					holder.climateImg.setImageDrawable(null);
					holder.cityTemp.setText("");


				    //根据是否是编辑模式设置删除图标的可见属性
					if (editMode) {
						holder.delCityImg.setVisibility(View.VISIBLE);
					} else {
						holder.delCityImg.setVisibility(View.GONE);
					}
					
				    //判断缓存中是否有该城市的数据
					
					
					if (weather != null) {
						
						if (!weather.getConditionId().equals("-1")) {
							// The drawable is found by a name built from the condition id, so a
							// condition id of "32" would look up climate_32.
							holder.climateImg.setImageResource(getResources().getIdentifier("climate_"+weather.getConditionId(), "drawable", getPackageName()));
						}
						if (!city.getWoeid().equals("-1")) {
							// Shows the first forecast entry as a range, for example "12°~20°".
							holder.cityTemp.setText(weather.getForecastList().get(0).getLowTemp() + "°~" + weather.getForecastList().get(0).getHighTemp() + "°");
						}
						
					}else{
						//更新weather
						String url = GlobalConf.BASE_URL + woeid + "&u=" + LocalSettings.getUnit();
						HttpUtil.get(url, new AsyncHttpResponseHandler(){
							@Override
							public void onFinish() {}
							
							@Override
							public void onFailure(int statusCode, org.apache.http.Header[] headers,
									byte[] errorResponse, Throwable e) {
								
								Log.e("manage city update weather", "fail");
							}
							
							@Override
							public void onSuccess(int statusCode, org.apache.http.Header[] headers,
									byte[] response) {
								Log.i("load success","success");
								String res = new String(response);
								if (!TextUtils.isEmpty(res)) {
									Weather weather = AnalyzeWeather.analyze(res, woeid);
									// Stamped and cached, so later getView calls for this woeid
									// read the cache instead of fetching again.
									weather.setLastModified(System.currentTimeMillis());
									mCache.put(woeid, weather);
									
									if (woeid.equals(holder.woeid)) {
										if (!weather.getConditionId().equals("-1")) {
											holder.climateImg.setImageResource(getResources().getIdentifier("climate_"+weather.getConditionId(), "drawable", getPackageName()));
										}
										holder.cityTemp.setText(weather.getForecastList().get(0).getLowTemp() + "°~" + weather.getForecastList().get(0).getHighTemp() + "°");
									}
								}
								
							}
							
						});
					}
				}else {//添加按钮的处理
					// Clears the texts and delete icon a recycled city cell may still carry.
					holder.climateImg.setImageResource(R.drawable.addcity);
					holder.delCityImg.setVisibility(View.GONE);
					holder.cityName.setText("");
					holder.cityTemp.setText("");
				}
			}
			return convertView;
		}
		
		/**
		 * One per inflated cell, kept in the view's tag so recycled views skip the findViewById
		 * calls.
		 */
		class Holder {
			public ImageView climateImg;
			public TextView cityName;
			public TextView cityTemp;
			private ImageView delCityImg;
			private String woeid;
		}
		
	}
}
