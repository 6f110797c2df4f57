/*
 * Wraps an ad payload in a VAST 2.0 document with one NonLinear creative whose StaticResource
 * holds the payload in a CDATA section. Both static methods first try to read the payload from the
 * "ad" field of a JSON object, and otherwise use the input string unchanged. They then pick
 * text/html when an html, body or style closing fragment appears past index 0, and
 * application/x-javascript otherwise.
 */
package com.peltevel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OISvast2wrapper
{
	/**
	 * Adds width and height attributes only when both are positive; otherwise the NonLinear
	 * carries only its scalable and aspect flags.
	 */
	public static String toVAST2 (String data, int width, int height)
	{
		
		try
		{
			// A parse error or a missing "ad" key throws JSONException, which is swallowed so data
			// keeps its raw value.
			final JSONObject json = new JSONObject(data);
			data = json.getString("ad");
		}
		catch (JSONException e)
		{}
		
		String ct = "application/x-javascript";
		if (data.indexOf("html>") > 0 || data.indexOf("body>") > 0 || data.indexOf("style>") > 0) // html
			ct = "text/html";
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("\n<VAST version=\"2.0\">");
		sb.append("\n<Ad id=\"VAST2\">");
		sb.append("\n<InLine>");
		sb.append("\n<Creatives>");
		sb.append("\n<Creative id=\"Creative\" sequence=\"1\">");
		sb.append("\n<NonLinearAds>");
		sb.append("\n<NonLinear id=\"1\" scalable=\"true\" ");
		if (width > 0 && height > 0)
			sb.append("width=\"" + width + "\" height=\"" + height + "\"");
		sb.append(" maintainAspectRatio=\"false\">");
		sb.append("\n<StaticResource creativeType=\"" + ct + "\">");
		sb.append("\n<![CDATA[" + data + "]]>");
		sb.append("</StaticResource>");
		sb.append("\n</NonLinear>");
		sb.append("\n</NonLinearAds>");
		sb.append("\n</Creative>");
		sb.append("\n</Creatives>");
		sb.append("</InLine>");
		sb.append("\n</Ad>");
		sb.append("\n</VAST>");
		
		return sb.toString();
	}
	
	/**
	 * Builds the same document as toVAST2, but without size attributes and with apiFramework set
	 * to VPAID on the NonLinear element.
	 */
	public static String toVPAID (String data)
	{
		try
		{
			final JSONObject json = new JSONObject(data);
			data = json.getString("ad");
		}
		catch (JSONException e)
		{}
		
		String ct = "application/x-javascript";
		if (data.indexOf("html>") > 0 || data.indexOf("body>") > 0 || data.indexOf("style>") > 0) // html
			ct = "text/html";
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("\n<VAST version=\"2.0\">");
		sb.append("\n<Ad id=\"VAST2\">");
		sb.append("\n<InLine>");
		sb.append("\n<Creatives>");
		sb.append("\n<Creative id=\"Creative\" sequence=\"1\">");
		sb.append("\n<NonLinearAds>");
		sb.append("\n<NonLinear id=\"1\" scalable=\"true\" maintainAspectRatio=\"false\" apiFramework=\"VPAID\">");
		sb.append("\n<StaticResource creativeType=\"" + ct + "\">");
		sb.append("\n<![CDATA[" + data + "]]>");
		sb.append("</StaticResource>");
		sb.append("\n</NonLinear>");
		sb.append("\n</NonLinearAds>");
		sb.append("\n</Creative>");
		sb.append("\n</Creatives>");
		sb.append("</InLine>");
		sb.append("\n</Ad>");
		sb.append("\n</VAST>");
		
		return sb.toString();
	}
}
