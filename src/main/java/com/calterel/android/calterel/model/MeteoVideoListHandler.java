/*
 * Specialises AttributesListHandler to the video element, turning each element's attribute map
 * into a MeteoVideo.
 */
package com.calterel.android.calterel.model;

import java.util.Map;

/**
 * SAX handler of the listVideos answer: one MeteoVideo per "video" element (id, url, date, titolo, img).
 */
public class MeteoVideoListHandler extends AttributesListHandler<MeteoVideo> {

	public MeteoVideoListHandler() {
		super("video");
	}

	@Override
	MeteoVideo newItem(Map<String, String> attributes) {
		MeteoVideo video = new MeteoVideo();
		video.setId(attributes.get("id"));
		video.setUrl(attributes.get("url"));
		video.setDate(attributes.get("date"));
		video.setTitolo(attributes.get("titolo"));
		video.setImg(attributes.get("img"));
		return video;
	}
}
