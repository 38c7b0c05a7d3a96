package gree.gii.mlbfulldeck.utility;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All callers share one Gson built from one shared builder, so a registered serializer applies to
 * every later call.
 */
public class GsonUtility
{
	private static GsonBuilder GSON_BUILDER = new GsonBuilder();
	private static Gson GSON_INSTANCE = GSON_BUILDER.create();

	/**
	 * Create an object from a json message
	 * 
	 * @param jsonMessage
	 *            The json message to create the object from
	 * @param genericType
	 *            The type of object to create
	 * @return The created object
	 */
	public static <T> T fromJson(String jsonMessage, Type genericType)
	{
		// A null message returns null without reaching Gson.
		return(jsonMessage != null ? GSON_INSTANCE.fromJson(jsonMessage, genericType) : null);
	}

	/**
	 * Create an object from a json message
	 * 
	 * @param jsonMessage
	 *            The json message to create the object from
	 * @param classType
	 *            The type of object to create
	 * @return The created object
	 */
	public static <T> T fromJson(String jsonMessage, Class<T> classType)
	{
		return(jsonMessage != null ? GSON_INSTANCE.fromJson(jsonMessage, classType) : null);
	}

	/**
	 * Create a json message from an object
	 * 
	 * @param params
	 *            The object to stringify
	 * @return Json message representing the object
	 */
	public static String toJson(Object params)
	{
		return GSON_INSTANCE.toJson(params);
	}
	
	//String building from json
	public static Map<String, String> fromString(String jsonStringMap) throws JSONException, IOException 
	{
		// Every value is converted to its string form, so nested objects come out as JSON text.
		// For example, {"a":1,"b":{"c":2}} gives a → "1" and b → "{"c":2}". A JSON null becomes
		// "null".
		Map<String, String> out = new HashMap<String, String>();
		JSONObject jObject = new JSONObject(jsonStringMap);
		Iterator<?> keys = jObject.keys();

		while(keys.hasNext()) 
		{
			String key = keys.next().toString();
			String value = jObject.get(key).toString();
			out.put(key, value);
		}   
		return out;
	} 

	/**
	 * Enable the gson builder to create json from specified type
	 * 
	 * @param classType
	 *            Class type to enable json
	 * @param typeAdapter
	 *            Json serializer to be registered with class type
	 */
	public static void registerUnitySerializer(Class<?> classType, JsonSerializer<?> typeAdapter)
	{
		// The Gson is rebuilt after each registration, because an already built Gson does not see
		// adapters added to the builder afterwards.
		GSON_BUILDER.registerTypeAdapter(classType, typeAdapter);
		GSON_INSTANCE = GSON_BUILDER.create();
	}
}
