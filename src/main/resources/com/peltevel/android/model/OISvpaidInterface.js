// Runs the creative inside the player's web view and reports to the OISvpaidInterface bridge.
// The page sets displayWidth, displayHeight, viewMode, desiredBitrate, creativeData and isPhone
// before this script. SCvpaid() starts a JavaScript VPAID creative (window.getVPAIDAd), SCmraid()
// an HTML or MRAID creative. Either way SCvpaidInstance is what the player calls.
function SCvpaidPlayer(ad) {
	this.ad = ad;
}

SCvpaidPlayer.prototype = {
	call: function (name) {
		if (this.ad && typeof this.ad[name] == "function") {
			return this.ad[name].apply(this.ad, Array.prototype.slice.call(arguments, 1));
		}
		return undefined;
	},
	resizeAd: function (width, height, mode) {
		displayWidth = width;
		displayHeight = height;
		viewMode = mode;
		this.call("resizeAd", width, height, mode);
	},
	startAd: function () {
		OISvpaidInterface.onStartAd();
		this.call("startAd");
	},
	stopAd: function () { this.call("stopAd"); },
	skipAd: function () { this.call("skipAd"); },
	updateContentVidState: function () {
		if (this.call("getAdLinear")) {
			OISvpaidInterface.setContentVidPause();
		} else {
			OISvpaidInterface.setContentVidPlay();
		}
	},
	updateAdLinear: function () { OISvpaidInterface.updateAdLinear(!!this.call("getAdLinear")); },
	updateAdExpanded: function () { OISvpaidInterface.updateAdExpanded(!!this.call("getAdExpanded")); },
	updateAdSkippableState: function () { OISvpaidInterface.updateAdSkippableState(!!this.call("getAdSkippableState")); },
	updateAdRemainingTime: function () { OISvpaidInterface.updateAdRemainingTime(Math.round(this.call("getAdRemainingTime") || 0)); },
	updateAdDuration: function () { OISvpaidInterface.updateAdDuration(Math.round(this.call("getAdDuration") || 0)); },
	updateAdWidth: function () { OISvpaidInterface.updateAdWidth(Math.round(this.call("getAdWidth") || displayWidth)); },
	updateAdHeight: function () { OISvpaidInterface.updateAdHeight(Math.round(this.call("getAdHeight") || displayHeight)); }
};

// VPAID event name -> bridge method
var SCvpaidEvents = {
	AdLoaded: "onAdLoaded", AdStarted: null, AdStopped: "onStopAd", AdSkipped: "onSkipAd",
	AdLinearChange: "onAdLinearChange", AdSizeChange: "onAdSizeChange", AdExpandedChange: "onAdExpandedChange",
	AdSkippableStateChange: "onAdSkippableStateChange", AdRemainingTimeChange: "onAdRemainingTimeChange",
	AdDurationChange: "onAdDurationChange", AdVolumeChange: "onAdVolumeChange", AdImpression: "onAdImpression",
	AdVideoStart: "onAdVideoStart", AdVideoFirstQuartile: "onAdVideoFirstQuartile", AdVideoMidpoint: "onAdVideoMidpoint",
	AdVideoThirdQuartile: "onAdVideoThirdQuartile", AdVideoComplete: "onAdVideoComplete",
	AdUserAcceptInvitation: "onAdUserAcceptInvitation", AdUserMinimize: "onAdUserMinimize", AdUserClose: "onAdUserClose",
	AdPaused: "onAdPaused", AdPlaying: "onAdPlaying"
};

function SCvpaid() {
	if (typeof getVPAIDAd != "function") {
		OISvpaidInterface.onAdError("no VPAID creative");
		return;
	}
	var ad = getVPAIDAd();
	SCvpaidInstance = new SCvpaidPlayer(ad);
	for (var name in SCvpaidEvents) {
		(function (event, method) {
			if (!method) return;
			ad.subscribe(function () { OISvpaidInterface[method](); }, event);
		})(name, SCvpaidEvents[name]);
	}
	ad.subscribe(function (url, id, playerHandles) { OISvpaidInterface.onAdClickThru(url || "", id || "", !!playerHandles); }, "AdClickThru");
	ad.subscribe(function (id) { OISvpaidInterface.onAdInteraction(String(id)); }, "AdInteraction");
	ad.subscribe(function (message) { OISvpaidInterface.onAdError(String(message)); }, "AdError");
	ad.subscribe(function (message) { OISvpaidInterface.onAdLog(String(message)); }, "AdLog");

	var slot = document.createElement("div");
	slot.style.cssText = "position:absolute;left:0;top:0;width:100%;height:100%;";
	document.body.appendChild(slot);
	var video = document.createElement("video");
	video.style.cssText = "position:absolute;left:0;top:0;width:100%;height:100%;";
	slot.appendChild(video);
	try {
		ad.initAd(displayWidth, displayHeight, viewMode, desiredBitrate, creativeData,
			{ slot: slot, videoSlot: video, videoSlotCanAutoPlay: true });
	} catch (e) {
		OISvpaidInterface.onAdError("initAd " + e);
	}
}

function SCmraid() {
	if (typeof getVPAIDAd == "function") {
		SCvpaid();
		return;
	}
	// an HTML creative: shown as it is, with mraid ready when the wrapper is present
	SCvpaidInstance = new SCvpaidPlayer(null);
	SCvpaidInstance.startAd = function () {
		OISvpaidInterface.onStartAd();
		OISvpaidInterface.onAdImpression();
		if (window.mraid && window.mraid._ready) window.mraid._ready();
	};
	SCvpaidInstance.stopAd = function () { OISvpaidInterface.onStopAd(); };
	SCvpaidInstance.updateContentVidState = function () { OISvpaidInterface.setContentVidPause(); };
	OISvpaidInterface.onAdLoaded();
}
