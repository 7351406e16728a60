/*
 * Static helpers: pagerFragment reuses a page fragment restored under the pager's tag, and
 * getString turns null into an empty string. byteShow and secondShow format sizes and durations,
 * giving "--" for input out of range.
 */
package com.obrario.edumanager.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class Utils {

	/**
	 * A FragmentPagerAdapter finds its pages by tag and asks for no new ones on a recreated screen:
	 * the page it restored at that position, else the given new one.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T pagerFragment(FragmentManager fm, int pagerId, int position, T fragment) {
		Fragment restored = fm.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
		return restored != null ? (T) restored : fragment;
	}
	
	public static String getString(Object obj) {
		if (obj == null) {
			return "";
		}		
		return obj.toString();
	}
	
	public static String byteShow(long size){
		String fileSize = "--";
		double d = size;
		if(d > 0){
			if(d >= 1024 * 1024){
				// Truncates rather than rounds to two decimals, so 1536 bytes gives 1.5 and "1.5
				// KB". Any size from 1 MB up uses MB, and 0 or less stays "--".
				d = ((int)((d / 1024 / 1024) * 100)) / 100d;
				fileSize = String.format("%s MB", d);
			}else{
				d = ((int)((d / 1024) * 100)) / 100d;		
				fileSize = String.format("%s KB", d);
			}
		}	
		return fileSize;
	}

	
	public static String secondShow(long second){
		String rt = "--";
		if(second >= 0){
			if(second < 60){
				String ss = String.valueOf(second);
				if(second < 10){
					ss = "0" + ss;
				}
				rt = String.format("00:%s min", ss);
			}else{
				// Minutes are padded to two digits but not capped, so 75 gives "01:15 min" and
				// 6000 gives "100:00 min".
				long m = second / 60;
				long s = second % 60;
				
				String ms = String.valueOf(m);
				String ss = String.valueOf(s);
				
				if(m < 10){
					ms = "0" + ms;
				}
				if(s < 10){
					ss = "0" + ss;
				}
				
				rt = String.format("%s:%s min", ms, ss);
			}
		}
		return rt;
	}
}
