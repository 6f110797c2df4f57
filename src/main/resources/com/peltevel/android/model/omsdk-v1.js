// Stand-in for the OM SDK service script that an OMID native session hands to its verification
// scripts (the partner build's own script is not served by any registry). It keeps the session
// events it is given, in order, for the verification scripts to read.
(function () {
	var events = [];
	window.omidSessionEvents = events;
	window.omidBridge = {
		publishEvent: function (type, data) { events.push({ type: type, data: data, timestamp: Date.now() }); }
	};
})();
