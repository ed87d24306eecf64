/*
 * Supplies one WeatherFragment per city in the cached "citylist", and the page count follows the
 * size of that list. Each page instance, whether new or restored, is recorded by position so that
 * callers can reach a live fragment through getFragment. notifyDataSetChanged and refresh both
 * reload the list from the cache before the pager re-queries.
 */
package com.sellanex.weather.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sellanex.weather.app.Application;
import com.sellanex.weather.models.City;
import com.sellanex.weather.utils.ACache;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

class WeatherFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	
    /**
     * Titles cycle by position modulo 4, e.g. position 5 gives "Is".
     */
    protected static final String[] CONTENT = new String[] { "This", "Is", "A", "Test", };

    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    private int mCount = 0;

    private ACache mCache;
    
    ArrayList<City> cities = new ArrayList<City>();

    public WeatherFragmentAdapter(FragmentManager fm) {
        super(fm);
        mCache = Application.getInstance().getCacheUtil();
        // The cache must hold "citylist", since size() is called on the result.
        cities = (ArrayList<City>) mCache.getAsObject("citylist");
        mCount = cities.size();
    }

    @Override
    public void notifyDataSetChanged() {
    	// Reloading here makes getCount match the cached list before the superclass asks the pager
    	// to rebuild.
    	cities = (ArrayList<City>) mCache.getAsObject("citylist");
        mCount = cities.size();
        super.notifyDataSetChanged();
    }
    
    @Override
    public Fragment getItem(int position) {
    	// Called by FragmentPagerAdapter only when the FragmentManager holds no fragment for this
    	// position.
    	return WeatherFragment.newInstance( cities.get(position).getWoeid() );
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Every page passes here, new from getItem or restored after a restart, so it is kept here
        // by position, which getFragment takes.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    public Fragment getFragment(int position) {
    	return fragments.get(position);
    }
    
    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	return CONTENT[position % CONTENT.length];
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

    /**
     * Only counts from 1 to 10 are accepted, but the notifyDataSetChanged call then resets mCount
     * to the list size, e.g. setCount(3) with 5 cached cities ends at 5.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
    
    public void refresh() {
    	cities = (ArrayList<City>) mCache.getAsObject("citylist");
    	Log.i("debug", "city size:" + cities.size());
        // A list with 0 cities or more than 10 leaves the count and the pages unchanged.
        if (cities.size() > 0 && cities.size() <= 10) {
            mCount = cities.size();
            notifyDataSetChanged();
        } 
    }
}
