// MRAID for creatives played by the OIS player: the mraid object the creative calls, mapped onto
// the OISvpaidInterface bridge. Calendar, picture and video requests go to the player as
// "MRAID_<COMMAND>?<query>" interactions.
(function () {
	var listeners = {};
	var state = "loading";
	var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };

	function fire(event) {
		var args = Array.prototype.slice.call(arguments, 1);
		var list = listeners[event] || [];
		for (var i = 0; i < list.length; i++) {
			try { list[i].apply(null, args); } catch (e) { OISvpaidInterface.onAdLog("mraid listener " + e); }
		}
	}

	function setState(s) {
		state = s;
		fire("stateChange", s);
	}

	function query(params) {
		var parts = [];
		for (var key in params) {
			if (params[key] !== undefined && params[key] !== null) {
				parts.push(encodeURIComponent(key) + "=" + encodeURIComponent(params[key]));
			}
		}
		return parts.join("&");
	}

	window.mraid = {
		getVersion: function () { return "2.0"; },
		getState: function () { return state; },
		getPlacementType: function () { return "inline"; },
		isViewable: function () { return state != "loading" && state != "hidden"; },
		addEventListener: function (event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function (event, listener) {
			var list = listeners[event] || [];
			for (var i = list.length - 1; i >= 0; i--) {
				if (!listener || list[i] === listener) list.splice(i, 1);
			}
		},
		open: function (url) { OISvpaidInterface.onAdClickThru(url, "", true); },
		expand: function () {
			setState("expanded");
			OISvpaidInterface.updateAdExpanded(true);
			OISvpaidInterface.onAdExpandedChange();
		},
		close: function () {
			if (state == "expanded") {
				setState("default");
				OISvpaidInterface.updateAdExpanded(false);
				OISvpaidInterface.onAdExpandedChange();
			} else {
				setState("hidden");
				OISvpaidInterface.onAdUserClose();
				OISvpaidInterface.onStopAd();
			}
		},
		useCustomClose: function (custom) { expandProperties.useCustomClose = custom; },
		getExpandProperties: function () { return expandProperties; },
		setExpandProperties: function (p) { for (var k in p) expandProperties[k] = p[k]; },
		getScreenSize: function () { return { width: screen.width, height: screen.height }; },
		getMaxSize: function () { return { width: displayWidth, height: displayHeight }; },
		getDefaultPosition: function () { return { x: 0, y: 0, width: displayWidth, height: displayHeight }; },
		getCurrentPosition: function () { return { x: 0, y: 0, width: window.innerWidth, height: window.innerHeight }; },
		supports: function (feature) {
			return feature == "calendar" || feature == "storePicture" || feature == "inlineVideo" ||
				(isPhone && (feature == "tel" || feature == "sms"));
		},
		storePicture: function (url) { OISvpaidInterface.onAdInteraction("MRAID_STORE_PICTURE?" + query({ url: url })); },
		playVideo: function (url) { OISvpaidInterface.onAdInteraction("MRAID_PLAY_VIDEO?" + query({ url: url })); },
		createCalendarEvent: function (p) {
			OISvpaidInterface.onAdInteraction("MRAID_CALENDAR?" + query({
				description: p.description, location: p.location, summary: p.summary,
				start: p.start, end: p.end, status: p.status }));
		},
		// called by the player once the creative is on screen
		_ready: function () {
			setState("default");
			fire("viewableChange", true);
			fire("ready");
		}
	};
})();
