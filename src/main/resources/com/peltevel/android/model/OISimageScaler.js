// Scales the image with id "ad" into the window. scaleMode (set by the page) is "original" (own
// size, centred), "scale" (fit, keeping the aspect ratio) or "noasp" (fill the window).
function scaleAd() {
	var img = document.getElementById("ad");
	if (!img || !img.naturalWidth || !img.naturalHeight) return;
	var w = window.innerWidth, h = window.innerHeight;
	var iw = img.naturalWidth, ih = img.naturalHeight;
	if (scaleMode == "noasp") {
		iw = w;
		ih = h;
	} else if (scaleMode == "scale") {
		var ratio = Math.min(w / iw, h / ih);
		iw = Math.round(iw * ratio);
		ih = Math.round(ih * ratio);
	}
	img.style.position = "absolute";
	img.style.width = iw + "px";
	img.style.height = ih + "px";
	img.style.left = Math.round((w - iw) / 2) + "px";
	img.style.top = Math.round((h - ih) / 2) + "px";
}
