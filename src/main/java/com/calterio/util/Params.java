/*
 * Holds string-keyed values in insertion order and converts them to and from org.json objects.
 * decodeFromJSonObject reads every key of a JSON object, Base64-decodes its string value into a
 * String, and returns null as soon as one key fails. getJSONObject goes the other way, writing
 * values as they are without Base64 encoding, turning nested Params into nested objects and
 * ArrayList values into arrays. getAsString serializes that result to text.
 */
package com.calterio.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class allows to decode and encode <code>"Params"<code> from/to {@link JSONObject}.
 * 
 *
 */
public class Params extends LinkedHashMap<String, Object>
{
    public static Params decodeFromJSonObject(JSONObject jsonObj)
    {
        Iterator<?> iterator = jsonObj.keys();

        // Decoded values always become Strings, so a decode followed by getJSONObject yields only
        // string values, never numbers or booleans.
        Params data = new Params();
        while (iterator.hasNext()) 
        {
            String key = (String) iterator.next();
                        
            try 
            {
                // getString throws JSONException for a key it cannot read as a string, and
                // Base64.decode may throw IOException; either one aborts the whole decode.
                data.put(key, new String(Base64.decode(jsonObj.getString(key))));
            }
            catch (IOException e) 
            {
                // Entries decoded before the failure are discarded, so callers get all keys or
                // null, never a partial map.
                return null;
            }
            catch (JSONException e) 
            {
                return null;
            }
        }
        
        return data;
    }
    
    private static final long serialVersionUID = 1L;
    
    public String getAsString()
    {
        try 
        {
            // Returns null instead of throwing when a nested value makes getJSONObject fail.
            return getJSONObject().toString();
        }
        catch (JSONException e) 
        {
            return null;
        }
    }
    
    public JSONObject getJSONObject() throws JSONException
    {
        JSONObject jObj = new JSONObject();
        
        // LinkedHashMap iteration follows insertion order, so entries are visited in the order
        // they were put.
        Iterator<String> iterator = keySet().iterator();
        while (iterator.hasNext()) 
        {
            String key = iterator.next();
            Object value = get(key);
            
            // String, Boolean, Integer and any other type all go to put unchanged; only Params
            // (recursed) and ArrayList (wrapped in a JSONArray) are converted.
            if (value instanceof String)            
                jObj.put(key, value);
            else if (value instanceof Boolean)            
                jObj.put(key, value);
            else if (value instanceof Integer)            
                jObj.put(key, value);
            else if (value instanceof Params)
                jObj.put(key, ((Params) value).getJSONObject());
            else if (value instanceof ArrayList<?>)            
                jObj.put(key, new JSONArray((ArrayList<?>) value));
            else
                jObj.put(key, value);
        }
        
        return jObj;
    }
}
