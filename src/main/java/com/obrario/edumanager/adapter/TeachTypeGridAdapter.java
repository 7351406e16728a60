/*
 * Adds nothing to GradeGridAdapter; the constructor passes the item maps and context to it
 * unchanged.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class TeachTypeGridAdapter extends GradeGridAdapter {

	public TeachTypeGridAdapter(List<Map> list,Context context){
		super(list, context);
	}

}
