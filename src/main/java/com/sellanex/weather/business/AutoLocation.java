/*
 * Finds the user's city and reports it to an AddCity screen through that screen's handler. init
 * must run first with an AddCity as the context, because every report casts the stored context to
 * that type. getLocationCity uses the last known network fix if one exists; otherwise it registers
 * the listener on the main looper and waits for a fix. Either path reverse-geocodes the fix and
 * then sends what=0 with the locality name, or what=-1 when geocoding throws.
 */
package com.sellanex.weather.business;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sellanex.weather.views.AddCity;

import java.util.List;
import java.util.Locale;

public class AutoLocation {
	private static Context context;
	private static LocationManager locationManager;
	private static String provider;
	private static Location loc;
	/**
	 * Removes itself after the first fix that yields an address, so only one city is posted per
	 * wait; fixes without an address leave it listening.
	 */
	private static final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			loc = location;
			Log.i("location changed", "ok" + loc.toString());
			List<Address> addList =  getAddressbyGeoPoint(loc);
			 if (addList != null && addList.size() > 0) {
				 String city = addList.get(0).getLocality();
				 Message msg = new Message();
				 msg.what = 0;
				 msg.obj = city;
				 ((AddCity)context).mHandler.sendMessage(msg);
				 locationManager.removeUpdates(locationListener);
			 }
		}

		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(context, "provider close", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText(context, "provider enabled", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Toast.makeText(context, "provider changed", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Stores the context in a static field, so later calls use whatever context was passed last.
	 */
	public static void init(Context _context) {
		context = _context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
	}
	
	public static void openGPS() {
		// Acts only when both the GPS and network providers are off, by broadcasting to the system
		// settings widget provider.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
				!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			 Log.i("gps not open", "start");
			 Intent GPSIntent = new Intent();
			 GPSIntent.setClassName("com.android.settings","com.android.settings.widget.SettingsAppWidgetProvider");
			 GPSIntent.addCategory("android.intent.category.ALTERNATIVE");  
			 GPSIntent.setData(Uri.parse("custom:3"));
			 try {
				 PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
			 } catch (PendingIntent.CanceledException e) {
				 e.printStackTrace();
			 }                      
		 }
	}
	
	public static void getProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); //高精度
		criteria.setAltitudeRequired(false); //不要求海拔
		criteria.setBearingRequired(false); //不要求方位
		criteria.setCostAllowed(true); //允许有花费
		criteria.setPowerRequirement(Criteria.POWER_LOW); //低功耗
		// The true flag limits the choice to enabled providers; the result can be null if none
		// fits.
		provider =  locationManager.getBestProvider(criteria, true);
	}
	
	/**
	 * Returns null when loc is null or geocoding throws, and an empty list when no address
	 * matches; at most one address is requested.
	 */
	public static List<Address> getAddressbyGeoPoint(Location loc) {
		List<Address> addList = null;
		if(loc != null){ 
			 try {
				 Geocoder gc=new Geocoder(context, Locale.getDefault()); 
				 addList = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			 } catch (Exception e) {
				 e.printStackTrace();
				 Message msg = new Message();
				 msg.what = -1;
				 ((AddCity)context).mHandler.sendMessage(msg);
             }
		}
		return addList;
    }
	
	public static void getLocationCity() {
		getProvider();
		openGPS();
		provider = LocationManager.NETWORK_PROVIDER;
		   loc =  locationManager.getLastKnownLocation(provider);
		 // Nothing is posted when there is no address. With no cached fix, the listener waits on
		 // the main looper for one.
		 if (loc != null) {
			 Log.i("Locate", "loc is not null");
			 List<Address> addList =  getAddressbyGeoPoint(loc);
			 if (addList != null && addList.size() > 0) {
				 Log.i("Locate", "getAddressByGeoPoint is ok");
				 String city = addList.get(0).getLocality();
				 Message msg = new Message();
				 msg.what = 0;
				 msg.obj = city;
				 ((AddCity)context).mHandler.sendMessage(msg);
			 } 
			 
		 } else {
			 Log.i("Locate", "loc is null");
			 locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		 }
	}
}
