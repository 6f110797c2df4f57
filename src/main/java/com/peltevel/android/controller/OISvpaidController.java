/*
 * Runs a VPAID or MRAID ad creative inside a WebView and connects its JavaScript events to ad
 * tracking and to the host player. The constructor registers two listeners on the shared OISmodel.
 * When the model calls onInitVpaid, initVpaid builds a JavaScript preamble, adds the bundled
 * scripts and loads the creative, either from a URL or as generated HTML. Events from the page
 * come back through the model's VpaidInterfaceListener. These callbacks fire tracker events, ask
 * the page for state through javascript: URLs, and store the answers in this class's fields.
 * initVpaid must run before any callback or skip/stop call, because they all use the view it
 * stores.
 */
package com.peltevel.android.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.URLUtil;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OISdownload;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.view.OISvpaidAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/******
 *  Class helper to deal with VPAID related tasks
 *****/
public class OISvpaidController {

	private boolean adLinear = false;
	private boolean adExpanded = false;
	private boolean adSkippableState = false;
	private int adRemainingTime = 0;
	private int adDuration = 0;
	private int adWidth;
	private int adHeight;
	/**
	 * Passed to the page as the desiredBitrate JavaScript variable; nothing in this class changes
	 * it.
	 */
	private int desiredBitrate = 300;
	/**
	 * Set once in the constructor and passed to the page as isPhone.
	 */
	private boolean isPhone = false;
	private OISmodel model;
	/**
	 * Null until initVpaid runs; endAd, destroyView, skipVpaid, stopVpaid and most callbacks use
	 * it without a null check.
	 */
	private OISvpaidAdView view;
	
	
    public OISvpaidController(OISmodel model) {
        this.model = model;
        this.setVpaidListener();
        this.setVpaidInterfaceListener();
        
        // check if it is rendered on a phone or not
        try {
            TelephonyManager tm = (TelephonyManager) OISmodel.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Any phone type other than PHONE_TYPE_NONE counts as a phone.
            isPhone = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
        } catch (Exception e) {
            // Any failure, for example a null TelephonyManager, falls back to not a phone.
            isPhone = false;

        }
    }
    
    
    /**
     * Once the ad have been deleted, get back to the original state with the slot ad if any
     */
    private void endAd() {
        final OISvpaidController _self = this;
    	// Both steps are posted to the same view's queue, so the vpaid view is hidden and
    	// destroyed before the slot ad is restored as the current ad.
    	destroyView();
    	view.post(new Runnable() {
            public void run() {
            	_self.model.setCurrentAd(_self.model.getCurrentAdSlot());
			}
      	});
    }

    
    /**
     * Init the ad view
     * @param oisvpaidAdView
     */
    private void initVpaid(OISvpaidAdView oisvpaidAdView) {
        view = oisvpaidAdView;
        
        // add javascript interface
        view.addJavascriptInterface(new OISvpaidInterface(model), "OISvpaidInterface");
        
        final String MODE_NORMAL = "normal";
        final String MODE_FULLSCREEN = "fullscreen";       
        
        String jsData = "";

        // Only these two creative types take the script branch; every other type is treated as
        // HTML.
        boolean isJS = this.model.getCurrentAd().getCreativeType().equals("application/x-javascript") || this.model.getCurrentAd().getCreativeType().equals("application/javascript");
        if (!isJS) {
        	//  HTML VPAID
        	String resource = this.model.getCurrentAd().getResource();
        	
        	
        	boolean isMraid = this.model.getCurrentAd().getAdType().equals("mraid");

            //  add mraid wrapper if needed
            String mraidWrapper = "";
            if (isMraid) {
                mraidWrapper = this.mraidWrapperJS();
            }
            
            // No script tags here, because this text is either run through a javascript: URL or
            // placed inside a script tag built below; creativeData is always an empty object in
            // this branch.
            jsData = "var displayWidth = "+String.valueOf(this.model.getAdViewWidth())+";\n"+
                    "var displayHeight = "+String.valueOf(this.model.getAdViewHeight())+";\n" +
                    "var viewMode = \""+(this.model.getAdFullscreen()? MODE_FULLSCREEN : MODE_NORMAL)+"\";\n" +
                    "var isPhone = "+String.valueOf(isPhone)+";\n" +
                    "var desiredBitrate = "+String.valueOf(desiredBitrate)+";\n"+
                    " var creativeData = "+"{}"+";\n"+
            		"var SCvpaidInstance; // must be global\n" +
            		"\n"+mraidWrapper+"\n" +
                    vpaidInterfaceJS();
            
            // load URL or local html
            boolean isValidURL = true;
            // check if the resource is a valid url
            try {
                (new URI(resource)).toString();
            }catch(Exception ex) {
                isValidURL = false;
            }
            if (isValidURL) {
                // The page is loaded first, then the preamble and SCmraid() are run through
                // javascript: URLs, in this order.
                view.loadUrl(resource);
                view.loadUrl("javascript:"+jsData);
                view.loadUrl("javascript:SCmraid();");
            } else {
                //code embedded in a tag
                //add html header & footer and creative data js code
                String head = "<script type='text/javascript' language='javascript'>\n" +
                        jsData + "\n</script>\n";
                // If the markup has both closing tags, the preamble goes before </head> and
                // SCmraid() runs before </body>. String.replace changes every occurrence.
                if ((resource.contains("</head>")) && (resource.contains("</body>"))) {
                    //resource contain head and body
                    resource = resource.replace("</head>",head + "</head>");
                    resource = resource.replace("</body>", "<script>SCmraid();</script></body>");

                } else {
                    // Markup without a full document is wrapped in a zero-margin body that calls
                    // SCmraid() on load.
                    head = "<html><head>"+ head +"\n</head><body style=\"margin: 0px; padding: 0px;\" onLoad='SCmraid()'>"+resource+"\n</body></html>";
                    resource = head;
                }
                // getHttpBase is the base URL, so relative references in the generated markup
                // resolve against it.
                view.loadDataWithBaseURL(this.model.getCurrentAd().getHttpBase(),resource,"text/html", "UTF-8", null);
            }

        } else  {
            
            String resource = this.model.getCurrentAd().getResource();
            
            String creativeData = "{}";
            if (!"".equals(this.model.getCurrentAd().getPrarams())) {
            	// Double quotes are escaped and CR/LF removed so the value fits in one JavaScript
            	// string literal; for example, parameters a"b become {"AdParameters": "a\"b"}.
            	creativeData = "{\"AdParameters\": \""+this.model.getCurrentAd().getPrarams().replace("\"", "\\\"").replace("\n", "").replace("\r", "")+"\"}";
            }

            boolean isValidURL = true;
            // check if the resource is a valid url
            try {
                (new URI(resource)).toString();
            }catch(Exception ex) {
                isValidURL = false;
            }
          
            boolean isMraid = this.model.getCurrentAd().getAdType().equals("mraid");
            
            //  add mraid wrapper if needed
            String mraidWrapper = "";
            if (isMraid) {
                mraidWrapper = this.mraidWrapperJS();
            }
            
            // In this branch the preamble always carries its own script tag, because both paths
            // below put it straight into a generated head.
            jsData = "<script type='text/javascript' language='javascript'>\n" +
                    "var displayWidth = "+String.valueOf(this.model.getAdViewWidth())+";\n"+
                    "var displayHeight = "+String.valueOf(this.model.getAdViewHeight())+";\n" +
                    "var viewMode = \""+(this.model.getAdFullscreen()? MODE_FULLSCREEN : MODE_NORMAL)+"\";\n" +
                    "var isPhone = "+String.valueOf(isPhone)+";\n" +
                    " var creativeData = "+creativeData+";\n"+
                    "var desiredBitrate = "+String.valueOf(desiredBitrate)+";\n"+
                    "var SCvpaidInstance; // must be global\n" +
                    "\n"+mraidWrapper+"\n"+
                    vpaidInterfaceJS() +
                    "\n</script>\n";
            
            String head;
            if (isValidURL) {
                //load the creative script from its url, then add SCvpaid class code
                head = "<html><head><script type='text/javascript' src='"+resource+"'></script>" + jsData;
                resource = head + "</head><body  style=\"margin: 0px; padding: 0px;\" onLoad='SCvpaid()'></body></html>";

            }else {
                //add html header & footer and creative data js code
                head = "<html><head>" + jsData + "\n";
                // Inline code with no "<script" anywhere, for example a bare function body, is
                // wrapped in a script tag; markup that already has one is inserted unchanged.
                if (resource.indexOf("<script") < 0) {
                    //wrap resource with <script></script> tag
                    resource = "<script type='text/javascript'>" + resource + "</script>";
                }
                resource = head + resource + "</head><body style=\"margin: 0px; padding: 0px;\" onLoad='SCvpaid()'></body></html>";
            }
            view.loadDataWithBaseURL(this.model.getCurrentAd().getHttpBase(),resource,"text/html", "UTF-8", null);
        }
        
        

    }
    
	/**
	 * Reads OISmraidWrapper.js from the classpath, relative to OISvpaidInterface's package, and
	 * adds a newline after each line. On any exception, including a missing resource giving a null
	 * stream, it prints the stack trace and returns "", so the page gets no wrapper.
	 */
	private String mraidWrapperJS() {
		//Load JS script located in a file
		try {
            StringBuffer resultBuffer = new StringBuffer();
            InputStream fstream = OISvpaidInterface.class.getResourceAsStream("OISmraidWrapper.js");
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;

           
            while ((strLine = br.readLine()) != null)   {
            	resultBuffer.append(strLine+"\n");
            }

           return resultBuffer.toString();

        } catch (Exception e) {
           e.printStackTrace();
        }
		return "";
	}
	
	      
	/**
	 * Most page events map to a tracker name. Each on*Change callback asks the page to report new
	 * values through SCvpaidInstance.update*(), and the matching update* callback stores the
	 * answer.
	 */
	private void setVpaidInterfaceListener() {
		final OISvpaidController _self = this;
		model.setVpaidInterfaceListener(new OISmodel.VpaidInterfaceListener() {

			@Override
			public void onStartAd() {
				// The VPAID start event is recorded as the creativeView tracker.
				_self.model.getCurrentAd().callTracker("creativeView");
			}

            @Override
            public void onStopAd() {
                // A stop ends the ad without firing any tracker.
                endAd();
            }

            @Override
            public void onSkipAd() {
                _self.model.getCurrentAd().callTracker("skip");
                endAd();
            }

            @Override
            public void onAdUserAcceptInvitation() {
                _self.model.getCurrentAd().callTracker("acceptInvitation");
            }

            @Override
            public void onAdVideoStart() {
                _self.model.getCurrentAd().callTracker("start");

            }

            @Override
            public void onAdVideoFirstQuartile() {
                _self.model.getCurrentAd().callTracker("firstQuartile");
            }

            @Override
            public void onAdVideoMidpoint() {
                _self.model.getCurrentAd().callTracker("midpoint");
            }

            @Override
            public void onAdVideoThirdQuartile() {
            	_self.model.getCurrentAd().callTracker("thirdQuartile");
            }

            @Override
            public void onAdVideoComplete() {
            	_self.model.getCurrentAd().callTracker("complete");
            }

            @Override
            public void onAdUserMinimize() {
            	_self.model.getCurrentAd().callTracker("collapse");
            }

            @Override
            public void onAdUserClose() {
            	_self.model.getCurrentAd().callTracker("close");
            }

            @Override
            public void onAdPaused() {
            	_self.model.getCurrentAd().callTracker("pause");
            }

            @Override
            public void onAdPlaying() {
            	_self.model.getCurrentAd().callTracker("resume");
            }

            @Override
            public void onAdExpandedChange() {
            	// WebView calls must run on the UI thread, so each page query is posted to the
            	// view. The content-video state is requested before the expanded state.
            	view.post(new Runnable() {
                    public void run() {
                    	view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdExpanded();");
                    }
                });
            	_self.model.getCurrentAd().callTracker("expand");
            }

            @Override
            public void updateAdExpanded(boolean adExpanded) {
            	_self.adExpanded = adExpanded;
                // The layout changes below apply only to mraid ads; other types just store the
                // flag.
                if (_self.model.getCurrentAd().getAdType().equals("mraid")) {
                    //for Mraid only
                    if (_self.adExpanded) {
                        view.post(new Runnable() {
                            public void run() {
                                if (_self.model.getVpaidView() != null) {
                                    _self.model.getVpaidView().setBackgroundColor(Color.WHITE);
                                    // Expanded: the vpaid view gets a white background and is
                                    // placed with fixed size values and the true flag.
                                    _self.model.getVpaidView().placeTo(5000, 5000, 0, 0, true);
                                }
                            }
                        });
                    } else {
                        view.post(new Runnable() {
                            public void run() {

                                if (_self.model.getVpaidView() != null) {
                                    _self.model.getVpaidView().setBackgroundColor(Color.TRANSPARENT);
                                    // Collapsed: the background becomes transparent and the view
                                    // returns to the model's ad view size with the false flag.
                                    _self.model.getVpaidView().placeTo(_self.model.getAdViewWidth(), _self.model.getAdViewHeight(), 0, 0, false);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onAdSkippableStateChange() {
            	view.post(new Runnable() {
                    public void run() {
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdSkippableState();");
                    }
                });
            }

            @Override
            public void onAdRemainingTimeChange() {
            	view.post(new Runnable() {
                    public void run() {
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdRemainingTime();");
                    }
                });
            }

            @Override
            public void updateAdSkippableState(boolean adSkippableState) {
            	_self.adSkippableState = adSkippableState;
            }

            @Override
            public void updateAdRemainingTime(int adRemainingTime) {
            	_self.adRemainingTime = adRemainingTime;
                final int duration = _self.adDuration;
                final int remaining = _self.adRemainingTime;
                // Progress is reported only when both values are positive and uses the last stored
                // duration. For example, duration 30 and remaining 12 give updateProgress(30, 18,
                // 100). A remaining time of 0 is never reported.
                if (duration > 0  && remaining > 0) {
                    if (_self.model.getResponseListener() != null) {
                        view.post(new Runnable() {
                            public void run() {
                                _self.model.getResponseListener().updateProgress(duration, duration - remaining, 100);
                            }
                        });
                    }
                }
            }

            @Override
            public void updateAdDuration(int adDuration) {
            	_self.adDuration = adDuration;
            }

            @Override
            public void onAdDurationChange() {
            	view.post(new Runnable() {
                    public void run() {
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdDuration();");
                    	// Duration is requested before remaining time, so updateAdDuration can
                    	// store it before updateAdRemainingTime uses it.
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdRemainingTime();");
                    }
                });
            }

            @Override
            public void onAdLinearChange() {
            	view.post(new Runnable() {
                    public void run() {
                    	view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdLinear();");
                    }
                });
            }

            @Override
            public void updateAdLinear(boolean adLinear) {
            	_self.adLinear = adLinear;
            }

            @Override
            public void onAdSizeChange() {
            	view.post(new Runnable() {
                    public void run() {
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdHeight();");
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdWidth();");
                       
                    }
                });
            }

            @Override
            public void updateAdHeight(int height) {
            	_self.adHeight = height;
            }

            @Override
            public void updateAdWidth(int width) {
            	_self.adWidth = width;
            }

            // Volume changes are ignored.
            @Override
            public void onAdVolumeChange() {
              
            }

            @Override
            public void setContentVidPlay() {
                if (_self.model.getResponseListener() != null) {
                	view.post(new Runnable() {
                        public void run() {
                            // The ad asks the host to resume content video, so pauseContent gets
                            // false.
                            _self.model.getResponseListener().pauseContent(false);
                        }
                    });
                }
            }

            @Override
            public void setContentVidPause() {
                if (_self.model.getResponseListener() != null) {
                	view.post(new Runnable() {
                        public void run() {

                            _self.model.getResponseListener().pauseContent(true);
                        }
                    });
                }
            }

            @Override
            public void onAdError(String msg) {
                OISlog.e("VPAID onAdError " + msg);
                // The error tracker fires before the ad is torn down, as in onSkipAd.
                _self.model.getCurrentAd().callTracker("error");
                endAd();
            }

            @Override
            public void onAdLog(String msg) {
                OISlog.d("VPAID onAdLog " + msg);
            }

            @Override
            public void onAdClickThru(final String url, String id, final boolean playerHandles) {
                // The click tracker always fires; the browser is opened only when the player is to
                // handle the click.
                _self.model.getCurrentAd().callTracker("click");
                if (playerHandles) {
                	view.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Component and selector are cleared so the system picks an activity
                            // from the URL alone.
                            i.setComponent(null);
                            i.setSelector(null);
                            OISmodel.getContext().startActivity(i);
                        }
                    });
                }
            }

            public void onAdImpression() {
                _self.model.getCurrentAd().callTracker("impression");
            }

			@Override
			public void onAdInteraction(String params) {
				// Only interactions containing "MRAID_" are handled; all others are ignored.
				if (params.indexOf("MRAID_") >= 0) {
                    handleMraidInteraction(params);
                }				
			}

            // params must look like COMMAND?key=value&...; without '?', the substring calls throw.
            // Missing keys give null parameters.
            private void handleMraidInteraction(String params) {

                final String command = params.substring(0, params.indexOf("?"));
                // The query is attached to a fixed dummy http URL only so Uri can decode its
                // parameters; that URL is never contacted.
                String query = "http://mraid.to/?" + params.substring(params.indexOf("?") + 1);
                Uri dummyUri = Uri.parse(query);
                final String url = dummyUri.getQueryParameter("url");
                final String description = dummyUri.getQueryParameter("description");
                final String location = dummyUri.getQueryParameter("location");
                final String summary = dummyUri.getQueryParameter("summary");
                final String start = dummyUri.getQueryParameter("start");
                final String end = dummyUri.getQueryParameter("end");
                final String status = dummyUri.getQueryParameter("status");
                String dateStringStart = "";
                String dateStringEnd = "";
                // Both dates default to the current time when absent or when parsing fails.
                Date startDate = new Date();
                Date endDate = new Date();
                Locale defaultLocale = Locale.getDefault();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", defaultLocale);
                // formatend expects seconds and format does not; both need a colonless offset for
                // Z.
                SimpleDateFormat formatend = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", defaultLocale);
                try {
                    if (start != null) {
                        //remove the colon from the time zone
                        int last = start.lastIndexOf(":");
                        // The last colon is dropped so the offset parses; for example, +01:00
                        // becomes +0100. Each value needs a colon followed by at least two
                        // characters.
                        dateStringStart = start.substring(0,last) + start.substring(last+1,last+3);
                        // The ParsePosition overload returns null instead of throwing, so the
                        // pattern with seconds is tried first and the one without seconds is the
                        // fallback.
                        Date parsedStart = formatend.parse(dateStringStart, new ParsePosition(0));
                        startDate = parsedStart != null ? parsedStart : format.parse(dateStringStart);
                    }
                    if (end != null) {
                        //remove the colon from the time zone
                        int last = end.lastIndexOf(":");
                        dateStringEnd = end.substring(0,last) + end.substring(last+1,last+3);
                        // The end time is tried only with seconds. A ParseException here, or one
                        // from start, is logged and leaves the default; a start failure also skips
                        // the end.
                        endDate = formatend.parse(dateStringEnd);
                    }
                } catch(ParseException pe) {
                    OISlog.e(pe.getLocalizedMessage());
                }




                // Picture storing needs an http or https URL; the download task gets the progress
                // dialog and runs with that URL.
                if(command.equals("MRAID_STORE_PICTURE") && URLUtil.isNetworkUrl(url)) {
                    ProgressDialog progressDialog = new ProgressDialog(OISmodel.getContext());
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    OISdownload downloadImage = new OISdownload(progressDialog);
                    downloadImage.execute(url);
                }else if(command.equals("MRAID_CALENDAR")) {
                    // Opens an editable calendar event. Each extra is added only if its parameter
                    // is present; status tentative maps to 0, confirmed to 1, and other values add
                    // nothing.
                    Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
                    calendarIntent.setType("vnd.android.cursor.item/event");
                    if (summary != null) {
                        calendarIntent.putExtra("title", summary);
                    }
                    if (description != null) {
                        calendarIntent.putExtra("description", description);
                    }
                    if (location != null) {
                        calendarIntent.putExtra("eventLocation", location);
                    }
                    if (start != null) {
                        calendarIntent.putExtra("beginTime", startDate.getTime());
                    }
                    if (end != null) {
                        calendarIntent.putExtra("endTime", endDate.getTime());
                    }
                    if (status != null && status.equals("tentative")) {
                        calendarIntent.putExtra("eventStatus", 0);
                    }
                    if (status != null && status.equals("confirmed")) {
                        calendarIntent.putExtra("eventStatus", 1);
                    }
                    OISmodel.getContext().startActivity(calendarIntent);
                } else if(command.equals("MRAID_PLAY_VIDEO")) {
                    // The video URL opens the same way as a player-handled click-through.
                    Intent oisvpaidIntent = new Intent(Intent.ACTION_VIEW);
                    oisvpaidIntent.setData(Uri.parse(url));
                    oisvpaidIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    oisvpaidIntent.setComponent(null);
                    oisvpaidIntent.setSelector(null);
                    OISmodel.getContext().startActivity(oisvpaidIntent);
                }

            }

            @Override
            public void onAdLoaded() {
            	// The view is shown, then content state and linearity are requested before
            	// startAd, so both reach the page before playback.
            	view.post(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                   	view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
                    	view.loadUrl("javascript:SCvpaidInstance.updateAdLinear();");
                    	view.loadUrl("javascript:SCvpaidInstance.startAd();");
                    }
                });
            }

			
			
		});
	}

	/**
	 * The model's init, skip and stop requests are routed to initVpaid, skipVpaid and stopVpaid.
	 */
	private void setVpaidListener() {
		final OISvpaidController _self = this;
		
		model.setVpaidListener(new OISmodel.VpaidListener() {

			@Override
			public void onInitVpaid(OISvpaidAdView oisvpaidAdView) {
				_self.initVpaid(oisvpaidAdView);
			}
			
			public void onSkipVpaid() {
				_self.skipVpaid();
			}
			
			public void onStopVpaid() {
				_self.stopVpaid();
			}
			
		});
	}
	
	
	/**
	 * A skip runs only if the page last reported the ad as skippable; otherwise it is dropped
	 * without notice. Unlike the callbacks, this call is not posted.
	 */
	private void skipVpaid() {
		if (this.adSkippableState) {
			view.loadUrl("javascript:SCvpaidInstance.skipAd();");
		}
	}

	private void stopVpaid() {
		// Stop is sent whatever the ad's state; the page's stop event then reaches onStopAd, which
		// ends the ad.
		view.loadUrl("javascript:SCvpaidInstance.stopAd();");
	}
	
	
	/**
	 * Works like mraidWrapperJS but loads OISvpaidInterface.js; on failure the preamble just omits
	 * this script.
	 */
	private String vpaidInterfaceJS() {
		//Load JS script located in a file
		try {
            StringBuffer resultBuffer = new StringBuffer();
            InputStream fstream = OISvpaidInterface.class.getResourceAsStream("OISvpaidInterface.js");
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            String strLine;

            while ((strLine = br.readLine()) != null)   {
            	resultBuffer.append(strLine+"\n");
            }

          return resultBuffer.toString();

        } catch (Exception e) {
           e.printStackTrace();
        }
		return "";
	}
	
	
	public void destroyView() {
		final OISvpaidController _self = this;
		// Posted through the stored view, but it acts on the model's current vpaid view, which is
		// hidden before it is destroyed; nothing happens if that view is null.
		view.post(new Runnable() {
            public void run() {
                if (_self.model.getVpaidView() != null) {
                    _self.model.getVpaidView().setVisibility(View.GONE);
					_self.model.getVpaidView().destroy();	
	            }
			}
      	});
	}
	
}
