/*
 * A GradeGridAdapter with no behavior of its own; the constructor forwards both arguments as
 * given.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class TypeGridAdapter extends GradeGridAdapter {

	public TypeGridAdapter(List<Map> list,Context context){
		super(list, context);
	}

}
