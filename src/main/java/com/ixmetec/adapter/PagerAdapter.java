/*
 * Supplies a three-page fragment pager. Each page index is compared with the positions in
 * Configuration to create a new configuration, talk or search fragment. Page titles come from the
 * tabs_titles string array, which is read once at construction.
 */
package com.ixmetec.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixmetec.R;
import com.ixmetec.config.Configuration;
import com.ixmetec.fragment.ConfigurationFragment;
import com.ixmetec.fragment.SearchFragment;
import com.ixmetec.fragment.TalkFragment;

public class PagerAdapter extends FragmentPagerAdapter{
	 public final static int SIZE = 3;
	private String tabTitles[];

	  public PagerAdapter(Context context,FragmentManager fm) {
	      super(fm);
	      tabTitles = context.getResources().getStringArray(R.array.tabs_titles);
	 }
	
	 @Override
	 public Fragment getItem(int i) {	   
	    // An index that matches none of the three Configuration positions yields null.
	    return i == Configuration.POSITION_CONF ? new ConfigurationFragment() : i == Configuration.POSITION_TALK ? new TalkFragment() : i == Configuration.POSITION_SEARCH ? new SearchFragment() : null;
	  }
	
	  @Override
	  public int getCount() {
	     return SIZE;
	  }
	
	  @Override
	  public CharSequence getPageTitle(int position) {		  
	     // Indexes the array directly, so a position past its length throws
	     // ArrayIndexOutOfBoundsException.
	     return tabTitles[position];
	  }	
	
	  
}
