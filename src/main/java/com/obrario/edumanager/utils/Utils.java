package com.obrario.edumanager.utils;

public class Utils {
	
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
