/*
 * Adds nothing to GradeGridAdapter and keeps the parent's initial position.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class SubjectGridAdapter extends GradeGridAdapter {

	public SubjectGridAdapter(List<Map> list,Context context){
		super(list, context);
	}

}
