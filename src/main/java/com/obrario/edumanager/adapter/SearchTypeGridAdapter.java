/*
 * Same grid as GradeGridAdapter, except it calls setPosition(-1) right after the parent
 * constructor.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class SearchTypeGridAdapter extends GradeGridAdapter {

	//默认不选中
	public SearchTypeGridAdapter(List<Map> list,Context context){
		super(list, context);
		setPosition(-1);
	}

}
