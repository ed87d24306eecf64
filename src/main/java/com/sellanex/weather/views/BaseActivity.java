/*
 * Abstract FragmentActivity base that declares package-visible pager, page indicator and fragment
 * adapter fields for subclasses to set up.
 */
package com.sellanex.weather.views;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.Random;

public abstract class BaseActivity extends FragmentActivity {

    private static final Random RANDOM = new Random();

    ViewPager mPager;
    PageIndicator mIndicator;
    WeatherFragmentAdapter mAdapter;

}
