/*
 * Converts objects to JSON text and back with the Jackson codehaus mapper, turning every failure
 * into a plain return value instead of an exception.
 */
package com.obrario.edumanager.utils;

import android.text.TextUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils
{

	public static String toJson(Object object)
	{
		MappingJsonFactory f = new MappingJsonFactory();
		StringWriter sw = new StringWriter();
		JsonGenerator generator;
		String s = "";
		try {
			generator = f.createJsonGenerator(sw);
			generator.writeObject(object);
			generator.close();
		} catch (Exception e) {return s;}
		s = sw.toString();
		return s;
	}

	public static <T> T jsonToObject(String jsonString, Class<T> c)
	{
		T t = null;
		// Null or empty input returns null without parsing.
		if (!TextUtils.isEmpty(jsonString))
		{
			MappingJsonFactory f = new MappingJsonFactory();
			ObjectMapper mapper = f.getCodec();
			// Fields in the JSON that the target class lacks are skipped instead of failing the
			// whole parse.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			JsonParser parser;
			try
			{
				parser = f.createJsonParser(jsonString);
				t = parser.readValueAs(c);
			} catch (Exception e)
			{
				return null;
			}
		}
		return t;
	}
}
