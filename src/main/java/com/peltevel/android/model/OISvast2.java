/*
 * Parses a VAST 2 XML ad response into playback data: the media file or non-linear resource, the
 * click-through, the duration, tracking URLs grouped by event, linear-menu extension data and
 * ad-verification entries. parseFromString builds a DOM and calls parseDocument, which fills the
 * fields through XPath queries; a Wrapper's VASTAdTagURI is fetched by parseFromUri and fed back
 * into parseFromString on the same instance. Because of this, trackers and menu lists collect
 * entries across the whole wrapper chain. When the parse of the last document in the chain ends,
 * the ParserListener is told that it succeeded or failed, and callers then read the getters and
 * fire trackers through callTracker.
 */
package com.peltevel.android.model;

import android.graphics.Color;
import android.util.Log;

import com.peltevel.android.OIS;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance handles one ad request, including every wrapper level, since the parse state is
 * kept in fields and never reset between documents.
 */
public class OISvast2 {

    /**
     * DOM of the document being parsed; parseFromString replaces it at each wrapper level.
     */
    private Document document;
    /**
     * Scratch result of the latest XPath query, reused by every step of parseDocument.
     */
    private NodeList nodes;
    /**
     * Wrapper hops still allowed; each followed VASTAdTagURI takes one, and at zero the error
     * tracker fires.
     */
    private int maxWrapper=10;
    /**
     * Set once the "error" tracker has fired, after which callTracker fires nothing for any event.
     */
    private boolean error=false;
    private OISconfig config;
    private ParserListener parserListener;
    private OIS.TrackingListener trackingListener;
    /**
     * URL of the most recently followed wrapper target.
     */
    private String wrapper = "";
    private String media = "";
    private String click = "";
    private int duration=0;
    private String resource="";
    private String params="";
    /**
     * "Wrapper" or "InLine", whichever element is found under /VAST/Ad; it stays empty when
     * neither is present.
     */
    private String xmlType="";
    /**
     * "Linear" or "NonLinearAds" (or the forced type); getPath uses it as the last step of the
     * creative path.
     */
    private String adSlotType="";
    private String resourceType="";
    private String creativeType="";
    private String mediaType="";
    private boolean mediaScalable=true;
    private String apiFramework="";
    private boolean mediaMaintainAspectRatio=true;
    /**
     * Whole raw XML of an InLine ad that has both Linear and NonLinearAds creatives, kept so the
     * non-linear part can be shown later.
     */
    private String reminder="";
    private String xmlContent="";
    /**
     * When non-empty, it replaces the detection of Linear versus NonLinearAds for InLine
     * documents.
     */
    private String forceType="";
    /**
     * Set when the first XML parse fails and the page is retried as converted content; setAdType
     * then reports "display".
     */
    private boolean displayAd=false;
    /**
     * Marks a parse that produced no usable ad; together with wait it decides which listener
     * callback runs.
     */
    private boolean hasErrors=false;
    /**
     * Stays empty until setAdType or setAdTypeTo fills it; setAdType does nothing once it is set.
     */
    private String adType="";
    private int mediaWidth, mediaHeight;
    private int resourceWidth, resourceHeight;

    /**
     * Tracking URLs keyed by event name: "error", "impression" and "click", plus the value of each
     * Tracking element's event attribute. Lists grow across wrapper levels, so one event can hold
     * URLs from several documents.
     */
    private Map< String, ArrayList<String> > tracker=new HashMap<>();
	/**
	 * Holds OISLinearOmidVerification and OISLinearMoatVerification objects, which is why the
	 * element type is Object.
	 */
	private ArrayList<Object> adVerifications;

    /**
     * Filled from the SCLinearMenuExtension Icons; like the button list, it is appended to at each
     * wrapper level.
     */
    private ArrayList<SClinearIcon> linearMenuIcons=new ArrayList<>();
    private ArrayList<SClinearButton> linearMenuButtons=new ArrayList<>();
    private String linearMenuPosition="overlay";
    /**
     * Milliseconds before the linear menu fades; the XML value in seconds is scaled by 1000.
     */
    private long linearMenuFadeOutAfter=3000;
    private long linearMenuFadeOutDuration=500;
    /**
     * Upper bound for icon height as a percentage, taken from maxIconHeightPercent.
     */
    private int linearMenuMaxHeightPercent=20;
    /**
     * Never read from the XML; a caller sets it through setLinearMenuHeight.
     */
    private int linearMenuHeight = 0;
    private String linearMenuVersion="1.0";
    private OISlinearMenuPlus linearMenuPlus;
    private String clickExtension="";

    /**
     * Plain holder for one SCLinearMenuExtension Icon. Position and social-network strings are
     * lower-cased, and any field whose element is missing stays empty.
     */
    public class SClinearIcon {
        public int width;
        public int height;
        public String xPos="";
        public String yPos="";
        public String click="";
        public String clickBack="";
        public String clickTrack="";
        public String resource="";
        public String hiResource="";
        public String resourceType="";
        public String socialNetwork="";
        public String socialMessage="";
        public String socialURL="";
        public String socialImage="";
    }

    /**
     * Plain holder for one SCLinearMenuExtension Button; fields whose elements are missing stay
     * empty.
     */
    public class SClinearButton {
        public String click="";
        public String clickBack="";
        public String clickTrack="";
        public String title="";
    }

    /**
     * Default locale used to lower-case position and social-network values from the extensions.
     */
    Locale loc = Locale.getDefault();

    /**
     * The config supplies the bitrate limit used when choosing a MediaFile.
     */
    public OISvast2(OISconfig config) {
        this.config=config;
    	adVerifications=new ArrayList<>();
    }

    /**
     * Example: an InLine Linear ad gives "/VAST/Ad/InLine/Creatives/Creative/Linear". With an
     * empty adSlotType the path ends in "/", so an appended "/TrackingEvents" turns into a
     * descendant step that matches at any depth under Creative.
     */
    private String getPath() {
    	return "/VAST/Ad/"+xmlType+"/Creatives/Creative/"+adSlotType;
    }

    /**
     * Reads one Verification element and, for OMID or MOAT frameworks, appends a verification
     * object; any other framework adds nothing. A bad JavaScriptResource URL throws
     * MalformedURLException up into parseDocument's catch, which fails the whole parse.
     */
    private void parseAdVerificationNode(XPath xpath, Node node) throws XPathExpressionException, MalformedURLException {
		String vendor = null;
		String apiFramework = null;
		String javascriptResourceUrlStr = null;

		{
			// The vendor attribute is read without a null check, so a Verification without it
			// throws and ends in parseDocument's catch.
			Node aNode = node.getAttributes().getNamedItem("vendor");
			vendor = aNode.getTextContent();
		}
		{
			Node javascriptNode = (Node)xpath.evaluate("JavaScriptResource",node,XPathConstants.NODE);
			if (javascriptNode != null) {
				// Once a JavaScriptResource exists, its apiFramework attribute must be present,
				// for the same reason.
				Node aNode = javascriptNode.getAttributes().getNamedItem("apiFramework");
				apiFramework = aNode.getTextContent();
				javascriptResourceUrlStr = javascriptNode.getTextContent().trim();
			}
		}

		// Without a JavaScriptResource the framework and URL stay null, so the element is skipped
		// here.
		if (vendor == null) return;
		if (apiFramework == null) return;
		if (javascriptResourceUrlStr == null) return;

		// Matching ignores case, so "omid" and "OMID" both take this branch.
		if ( apiFramework.equalsIgnoreCase("OMID") ) {

			OISLinearOmidVerification verification = new OISLinearOmidVerification();
			verification.setVendor(vendor);
			verification.setJavascriptResourceApiFramework(apiFramework);
			// The URL is built before the object is added, so a malformed URL leaves the list
			// unchanged.
			URL javascriptResourceUrl = new URL(javascriptResourceUrlStr);
			verification.setJavascriptResourceUrl(javascriptResourceUrl);
			{
				Node verificationParametersNode = (Node)xpath.evaluate("VerificationParameters",node,XPathConstants.NODE);
				if (verificationParametersNode != null) {
					verification.setVerificationParameters(verificationParametersNode.getTextContent().trim());
				}
			}
			adVerifications.add(verification);

		} else if ( apiFramework.equalsIgnoreCase("MOAT") ) {

			OISLinearMoatVerification verification = new OISLinearMoatVerification();
			verification.setVendor(vendor);
			verification.setJavascriptResourceApiFramework(apiFramework);
			URL javascriptResourceUrl = new URL(javascriptResourceUrlStr);
			verification.setJavascriptResourceUrl(javascriptResourceUrl);

			// For MOAT, each element child of AdParameters becomes one key/value pair: for example
			// <partnerCode>x</partnerCode> adds ("partnerCode", "x").
			Node adParametersNode = (Node)xpath.evaluate("AdParameters",node,XPathConstants.NODE);
			// Runs exactly once; it only adds a block around the optional AdParameters handling.
			do {
				if (adParametersNode != null) {
					NodeList adParameters = adParametersNode.getChildNodes();

					for (int i = 0; i < adParameters.getLength(); ++i) {
						Node item = adParameters.item(i);
						// Whitespace text and comments between the parameter elements are skipped.
						if (item.getNodeType() != Node.ELEMENT_NODE) {
							continue; // skip non-element nodes
						}
						String k = item.getNodeName();
						String v = item.getTextContent();
						if (k == null) continue;
						if (v == null) continue;
						k = k.trim();
						v = v.trim();
						verification.addVerificationParameters(k,v);
					}
				}
			} while(false);

			// The object is added even when it has no AdParameters.
			adVerifications.add(verification);
		}
	}

	/**
	 * Runs only when parseDocument succeeds. VPAID takes priority over display: a converted page
	 * whose media apiFramework is "vpaid" in any case ends up as "vpaid".
	 */
	private void setAdType() {
        if (this.adType.length()>0) return;
        this.adType="vast2";
        if (displayAd) {
            this.adType="display";
        }
        // The framework is upper-cased with the English locale so that the comparison does not
        // depend on the device language.
        if (getApiFramework().toUpperCase(Locale.ENGLISH).equals("VPAID")) {
            this.adType="vpaid";
        }
    }

	/**
	 * Fires an HTTP GET for every non-empty URL stored under the event, then tells the tracking
	 * listener. Unknown events, empty lists, and every call after the error tracker has fired
	 * return without doing anything.
	 */
	public void callTracker(String event) {
        Log.i("","callTracker "+event);
    	if (!tracker.containsKey(event)) return;
    	// This check comes after the key check, so once "error" has fired, all events, not only
    	// "error", are silenced.
    	if (error) return;
    	ArrayList<String> list=tracker.get(event);
    	if (list.size()>0) {
            OISlog.d("callTracker "+event);
            // The flag is raised before the URLs are requested, so nested calls in the same pass
            // are blocked as well.
            if ("error".equals(event)) {
                error=true;
            }
            for(int i=0;i<list.size();i++) {
                if (list.get(i)!=null && list.get(i).length()>0) {
                    Log.i("","toCall "+list.get(i));
                    OIShttp http=new OIShttp();
                    http.get(list.get(i));
                }
            }
            // The listener is told only when the list had at least one entry, even if all of those
            // entries were empty strings.
            if (this.trackingListener!=null) this.trackingListener.onEvent(event);
        }
    }

	/**
	 * One-shot version of callTracker: the key is removed afterwards, so a second call for the
	 * same event returns false and fires nothing.
	 */
	public boolean callTrackerAndDelete(String event) {
		if (!tracker.containsKey(event)) return false;
		callTracker(event);
		// The key is removed even when callTracker fired nothing because the error flag was set.
		tracker.remove(event);
		return true;
	}

	public String getAdType() {
		return adType;
	}

	public ArrayList<Object> getAdVerifications() {
			return adVerifications;
	}

	public String getApiFramework() {
		return apiFramework;
	}

	public String getClickExtension() {
		return clickExtension;
	}
	
	public String getClickThrough() {
	    return click;
	}

	public String getCreativeType() {
		return creativeType;
	}

    public int getDuration() {
        return duration;
    }

	public ArrayList<SClinearButton> getLinearMenuButtons() {
        return linearMenuButtons;
    }

    public long getLinearMenuFadeOutAfter() {
        return linearMenuFadeOutAfter;
    }

    public long getLinearMenuFadeOutDuration() {
        return linearMenuFadeOutDuration;
    }

    public int getLinearMenuHeight() {
        return linearMenuHeight;
    }

    public ArrayList<SClinearIcon> getLinearMenuIcons() {
        return linearMenuIcons;
    }

	public int getLinearMenuMaxHeightPercent() {
		return linearMenuMaxHeightPercent;
	}

    public OISlinearMenuPlus getLinearMenuPlus() {
        return linearMenuPlus;
    }

    public String getLinearMenuPosition() {
		return linearMenuPosition;
	}

	public String getLinearMenuVersion() {
		return linearMenuVersion;
	}

	public String getMediaFile() {
        return media;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

	public String getParams() {
		return params;
	}

	public ParserListener getParserListener() {
			return parserListener;
	}

    public String getReminder() {
        return reminder;
    }

	public String getResource() {
		return resource;
	}
    public int getResourceHeight() {
        return resourceHeight;
    }

	public String getResourceType() {
		return resourceType;
	}

    public int getResourceWidth() {
        return resourceWidth;
    }

	/**
	 * Returns the live list held in the map, or null for an event that has no entry.
	 */
	public ArrayList<String> getTracker(String event) {
		if (!tracker.containsKey(event)) return null;
		return tracker.get(event);
	}

	public boolean isMediaMaintainAspectRatio() {
		return mediaMaintainAspectRatio;
	}

	public boolean isMediaScalable() {
		return mediaScalable;
	}

	/**
	 * Fills the fields from document in this order: Wrapper/InLine detection, error and impression
	 * URLs, the creative, tracking events, a wrapper hop, menu extensions, and finally
	 * verifications. Any exception sets hasErrors and fires the error tracker. The listener is
	 * called here only when no wrapper fetch was started.
	 */
	public void parseDocument() {
		// Becomes true when a wrapper target is fetched; the nested parse then owns the listener
		// callback, so this level stays silent.
		boolean wait=false;
		try {
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();

			// A Wrapper takes priority over an InLine if a document contains both.
			nodes = (NodeList)xpath.evaluate("/VAST/Ad/Wrapper", document, XPathConstants.NODESET);
			if (nodes.getLength()>0) {
				xmlType = "Wrapper";
			} else {
				nodes = (NodeList)xpath.evaluate("/VAST/Ad/InLine", document, XPathConstants.NODESET);
				if (nodes.getLength()>0) xmlType = "InLine";
			}
			OISlog.i("VAST2 found "+xmlType);

			// Error and impression lists are created even when empty, so callTracker finds these
			// keys at every level.
			nodes = (NodeList)xpath.evaluate("/VAST/Ad/"+xmlType+"/Error", document, XPathConstants.NODESET);
			if (!tracker.containsKey("error")) tracker.put("error", new ArrayList<String>());
			for (int i=0; i < nodes.getLength(); i++) {
				tracker.get("error").add(nodes.item(i).getTextContent().trim());
			}

			nodes = (NodeList)xpath.evaluate("/VAST/Ad/"+xmlType+"/Impression", document, XPathConstants.NODESET);
			if (!tracker.containsKey("impression")) tracker.put("impression", new ArrayList<String>());
			for (int i=0; i < nodes.getLength(); i++) {
				tracker.get("impression").add(nodes.item(i).getTextContent().trim());
			}

			// Click tracking from a wrapper's linear creative is merged with the InLine one found
			// later, so one click fires the URLs of every level.
			if (xmlType.equals("Wrapper")) {
				nodes = (NodeList)xpath.evaluate("/VAST/Ad/"+xmlType+"/Creatives/Creative/Linear/VideoClicks/"+"ClickTracking", document, XPathConstants.NODESET);
				if (!tracker.containsKey("click")) tracker.put("click", new ArrayList<String>());
				for (int i=0; i < nodes.getLength(); i++) {
					tracker.get("click").add(nodes.item(i).getTextContent().trim());
				}
			}

			if (xmlType.equals("InLine")) {

				// A forced type skips detection entirely, even if the document has no such
				// creative.
				if (forceType.length()>0) {
					adSlotType = forceType;
					OISlog.i("VAST2 force type "+adSlotType);
				} else {
					// A Linear creative wins over NonLinearAds; when both exist, the whole XML is
					// also kept as the reminder.
					nodes = (NodeList)xpath.evaluate("/VAST/Ad/"+xmlType+"/Creatives/Creative/Linear", document, XPathConstants.NODESET);
					if (nodes.getLength()>0) {
						adSlotType="Linear";
						nodes = (NodeList)xpath.evaluate("/VAST/Ad/"+xmlType+"/Creatives/Creative/NonLinearAds", document, XPathConstants.NODESET);
						if (nodes.getLength()>0) {
							reminder = xmlContent;
							OISlog.i("VAST2 Typ Linear with Reminder");
						} else {
							OISlog.i("VAST2 Typ Linear");
						}
					} else {
						nodes = (NodeList)xpath.evaluate("/VAST/Ad/"+xmlType+"/Creatives/Creative/NonLinearAds", document, XPathConstants.NODESET);
						if (nodes.getLength()>0) {
							adSlotType="NonLinearAds";
							OISlog.i("VAST2 Typ NonLinear");
						}
					}
				}

				if (adSlotType.equals("Linear")) {

                    Node mediaFileNode=null;
                    // Example with a limit of 800 and mp4 files at 500, 700 and 1200 in document
                    // order: the first query matches 500 and 700 and takes the last one, 700. If
                    // every file were above 800, the fallback would take the first file with
                    // bitrate >= 800.
                    if (this.config.getMinBitrate()>0) {
                        //take the last mp4 with a bitrate up to the configured one
                        nodes = (NodeList)xpath.evaluate(getPath()+"/MediaFiles/MediaFile[contains(@type,'/mp4')][@bitrate<="+this.config.getMinBitrate()+"]", document, XPathConstants.NODESET);
                        // "Last" means last in document order, not the highest bitrate.
                        if (nodes.getLength()>0) {
                            mediaFileNode=nodes.item(nodes.getLength()-1);
                        } else {
                            //found nothing with lower bitrate... try to find at least one ;-)
                            nodes = (NodeList)xpath.evaluate(getPath()+"/MediaFiles/MediaFile[contains(@type,'/mp4')][@bitrate>="+this.config.getMinBitrate()+"]", document, XPathConstants.NODESET);
                            // The fallback uses >=, so with no bitrate attributes at all, neither
                            // query matches and no media is chosen.
                            if (nodes.getLength()>0) {
                                mediaFileNode=nodes.item(0);
                            }
                        }
                    } else {
                        //take the last mp4
                        nodes = (NodeList)xpath.evaluate(getPath()+"/MediaFiles/MediaFile[contains(@type,'/mp4')]", document, XPathConstants.NODESET);
                        if (nodes.getLength()>0) {
                            mediaFileNode=nodes.item(nodes.getLength()-1);
                        }
                    }
                    // width and height are parsed with Integer.parseInt; a value that is not
                    // numeric throws and fails the whole parse.
                    if (mediaFileNode!=null) {
                        String toBeType="";
                        if (mediaFileNode.getAttributes().getNamedItem("type")!=null) {
                            toBeType=mediaFileNode.getAttributes().getNamedItem("type").getTextContent().trim();
                        }
                        if (mediaFileNode.getAttributes().getNamedItem("width")!=null) {
                            this.mediaWidth = Integer.parseInt(mediaFileNode.getAttributes().getNamedItem("width").getTextContent().trim());
                        }
                        if (mediaFileNode.getAttributes().getNamedItem("height")!=null) {
                            this.mediaHeight = Integer.parseInt(mediaFileNode.getAttributes().getNamedItem("height").getTextContent().trim());
                        }
                        if (mediaFileNode.getAttributes().getNamedItem("scalable")!=null) {
                            this.mediaScalable=Boolean.parseBoolean(mediaFileNode.getAttributes().getNamedItem("scalable").getTextContent().trim());
                        }
                        if (mediaFileNode.getAttributes().getNamedItem("maintainAspectRatio")!=null) {
                            this.mediaMaintainAspectRatio=Boolean.parseBoolean(mediaFileNode.getAttributes().getNamedItem("maintainAspectRatio").getTextContent().trim());
                        }

                        // scaling and aspect ratio are always enabled for linear media
            			this.mediaScalable = true;
                        this.mediaMaintainAspectRatio = true;

                        if (mediaFileNode.getAttributes().getNamedItem("apiFramework")!=null) {
                            this.apiFramework=mediaFileNode.getAttributes().getNamedItem("apiFramework").getTextContent().trim();
                        }
                        // Only the listed MIME types set media; any other type leaves media empty,
                        // which the check below reports as an error.
                        String toBe = mediaFileNode.getTextContent().trim();
                        if (toBeType.equals("video/mp4") || toBeType.equals("video/mpeg")) {
                            media=toBe;
                            mediaType = "video";
                        } else if (toBeType.equals("image/jpeg") || toBeType.equals("image/png") || toBeType.equals("image/gif")) {
                            media=toBe;
                            mediaType = "image";
                        } else if (toBeType.equals("application/x-javascript") || toBeType.equals("application/javascript")) {
                            resource = toBe;
                            media = toBe;
                            mediaType = "vpaid";
                            creativeType = toBeType;
                        }
                    }
					// An empty media string marks the parse as failed and fires the error URLs
					// right away, before the listener is told.
					if (media.length()==0) {
                        //no supported MediaFile found
                        OISlog.w("VAST2 no supported MediaFile found!");
                        hasErrors=true;
                        callTracker("error");
					}

					// Appended to any click URLs already collected from wrapper levels.
					nodes = (NodeList)xpath.evaluate(getPath()+"/VideoClicks/"+"ClickTracking", document, XPathConstants.NODESET);
					if (!tracker.containsKey("click")) tracker.put("click", new ArrayList<String>());
					for (int i=0; i < nodes.getLength(); i++) {
						tracker.get("click").add(nodes.item(i).getTextContent().trim());
					}

					// Only the first ClickThrough is used.
					nodes = (NodeList)xpath.evaluate(getPath()+"/VideoClicks/"+"ClickThrough", document, XPathConstants.NODESET);
					if (nodes.getLength()>0) {
						click = nodes.item(0).getTextContent().trim();
						Log.i("parser","found click tracker: "+click);
					}

					// Example: "00:01:30" splits into three parts and gives 30 + 1*60 + 0*3600 =
					// 90 seconds. A value without exactly three parts leaves duration at 0, and
					// fractional seconds such as "30.5" make parseInt throw.
					nodes = (NodeList)xpath.evaluate(getPath()+"/"+"Duration", document, XPathConstants.NODESET);
					if (nodes.getLength()>0) {
						String[] hhmmss = nodes.item(0).getTextContent().trim().split(":");
						if (hhmmss.length==3) {
							this.duration=Integer.parseInt(hhmmss[2])+Integer.parseInt(hhmmss[1])*60+Integer.parseInt(hhmmss[0])*60*60; // duration in s
						}
					}

					nodes = (NodeList)xpath.evaluate(getPath()+"/"+"AdParameters", document, XPathConstants.NODESET);
					if (nodes.getLength()>0) {
						params = nodes.item(0).getTextContent().trim();
					}

				} else if (adSlotType.equals("NonLinearAds")) {

					// Size is taken only when both width and height are present on the first
					// NonLinear.
					nodes = (NodeList)xpath.evaluate(getPath()+"/"+"NonLinear", document, XPathConstants.NODESET);
					if (nodes.getLength()>0) {
						if (nodes.item(0).getAttributes().getNamedItem("width")!=null && nodes.item(0).getAttributes().getNamedItem("height")!=null) {
							this.resourceWidth = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("width").getTextContent().trim());
							this.resourceHeight = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("height").getTextContent().trim());
						}
					}

					// The first NonLinear is read without checking that one exists; with none,
					// item(0) is null and the throw ends in the catch, marking the parse as
					// failed.
					if (nodes.item(0).getAttributes().getNamedItem("scalable")!=null) {
						this.mediaScalable=Boolean.parseBoolean(nodes.item(0).getAttributes().getNamedItem("scalable").getTextContent().trim());
					}
					if (nodes.item(0).getAttributes().getNamedItem("maintainAspectRatio")!=null) {
						this.mediaMaintainAspectRatio=Boolean.parseBoolean(nodes.item(0).getAttributes().getNamedItem("maintainAspectRatio").getTextContent().trim());
					}
					if (nodes.item(0).getAttributes().getNamedItem("apiFramework")!=null) {
						this.apiFramework=nodes.item(0).getAttributes().getNamedItem("apiFramework").getTextContent().trim();
					}

					// Resource priority: StaticResource, then HTMLResource, then IFrameResource;
					// only the first match is kept.
					nodes = (NodeList)xpath.evaluate(getPath()+"/NonLinear/"+"StaticResource", document, XPathConstants.NODESET);
					if (nodes.getLength()>0) {
						this.resource = nodes.item(0).getTextContent().trim();
						this.resourceType = "StaticResource";
						if (nodes.item(0).getAttributes().getNamedItem("creativeType")!=null) {
							this.creativeType=nodes.item(0).getAttributes().getNamedItem("creativeType").getTextContent().trim();
						}
					} else {
						nodes = (NodeList)xpath.evaluate(getPath()+"/NonLinear/"+"HTMLResource", document, XPathConstants.NODESET);
						if (nodes.getLength()>0) {
							this.resource = nodes.item(0).getTextContent().trim();
							this.resourceType = "HTMLResource";
						} else {
							nodes = (NodeList)xpath.evaluate(getPath()+"/NonLinear/"+"IFrameResource", document, XPathConstants.NODESET);
							if (nodes.getLength()>0) {
								this.resource = nodes.item(0).getTextContent().trim();
								this.resourceType = "IFrameResource";
							}
						}
					}

					// The click-through for non-linear ads comes from the NonLinear element, not
					// from VideoClicks.
					nodes = (NodeList)xpath.evaluate(getPath()+"/NonLinear/"+"NonLinearClickThrough", document, XPathConstants.NODESET);
					if (nodes.getLength()>0) {
						click = nodes.item(0).getTextContent().trim();
					}

				} else {
					//no supported adslot type found (perhaps campaign capping)
                    OISlog.w("VAST2 no adSlot type found (capped?)");
                    hasErrors=true;
				}
			}

			//tracking
			nodes = (NodeList)xpath.evaluate(getPath()+"/TrackingEvents/"+"Tracking", document, XPathConstants.NODESET);
			// Every Tracking element must carry an event attribute, otherwise the read throws.
			// URLs for the same event accumulate in one list.
			for (int i=0; i < nodes.getLength(); i++) {
				String trackingEvent=nodes.item(i).getAttributes().getNamedItem("event").getTextContent().trim();
				if (!tracker.containsKey(trackingEvent)) tracker.put(trackingEvent, new ArrayList<String>());
				tracker.get(trackingEvent).add(nodes.item(i).getTextContent().trim());
			}

			// The path is fixed to Wrapper, so an InLine document never starts a fetch here.
			nodes = (NodeList)xpath.evaluate("/VAST/Ad/Wrapper/VASTAdTagURI", document, XPathConstants.NODESET);
			if (nodes.getLength()>0) {
				// With the starting value of 10, ten hops are followed; at the eleventh wrapper
				// the error tracker fires and hasErrors stays unchanged.
				if (maxWrapper>0) {
					wrapper = nodes.item(0).getTextContent().trim();
					maxWrapper--;
					wait=true;
					// The fetch reuses this object, so the fetched document's parse adds to the
					// same trackers and lists.
					parseFromUri(wrapper);
				} else {
					//too many wrappers
					callTracker("error");
				}
			}

			//linear menu
			do {

				// Only the first SCLinearMenuExtension Icons element is read; if it is absent, the
				// position and timing defaults stay in place.
				Node positionNode = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Icons", document, XPathConstants.NODE);
				if (positionNode != null) {
					Node locNode = positionNode.getAttributes().getNamedItem("position");
					if (locNode != null) {
						// Example: "Bottom" becomes "bottom" and is kept; "left" or an empty value
						// falls back to "overlay".
						String loc = locNode.getTextContent().toLowerCase(this.loc).trim();
						if (loc.equals("bottom") || loc.equals("top")) {
							this.linearMenuPosition = loc;
						} else {
							this.linearMenuPosition = "overlay";
						}
					} else {
						this.linearMenuPosition = "overlay";
					}
					locNode = positionNode.getAttributes().getNamedItem("fadeOutAfter");
					if (locNode != null) {
						String seconds = locNode.getTextContent().toLowerCase(this.loc).trim();
						// Example: fadeOutAfter "2.5" gives 2.5 * 1000 = 2500. A value that is not
						// a number throws NumberFormatException and fails the parse.
						this.linearMenuFadeOutAfter = ((Double)(((Double)(Double.valueOf(seconds) * 1000.0)) * 1.0)).longValue();
					}
					locNode = positionNode.getAttributes().getNamedItem("fadeOutAnimationDuration");
					if (locNode != null) {
						String ms = locNode.getTextContent().toLowerCase(this.loc).trim();
						// The attribute value is scaled the same way, so "0.5" gives 500.
						this.linearMenuFadeOutDuration = ((Double)(((Double)(Double.valueOf(ms) * 1000.0)) * 1.0)).longValue();
					}
					// Must be a plain integer; "20.5" throws and fails the parse.
					locNode = positionNode.getAttributes().getNamedItem("maxIconHeightPercent");
					if (locNode != null) {
						String iconPercent = locNode.getTextContent().toLowerCase(this.loc).trim();
						this.linearMenuMaxHeightPercent = Integer.valueOf(iconPercent);
					}
				}

				// Each Icon becomes one SClinearIcon, whether or not it has a resource or click
				// URL.
				nodes = (NodeList)xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Icons/Icon", document, XPathConstants.NODESET);
				for (int i=0; i < nodes.getLength(); i++) {

					Node iconNode = nodes.item(i);

					SClinearIcon icon = new SClinearIcon();

					if (iconNode.getAttributes().getNamedItem("width")!=null)
						icon.width = Integer.parseInt(iconNode.getAttributes().getNamedItem("width").getTextContent().trim());
					if (iconNode.getAttributes().getNamedItem("height")!=null)
						icon.height = Integer.parseInt(iconNode.getAttributes().getNamedItem("height").getTextContent().trim());
					if (iconNode.getAttributes().getNamedItem("xPosition")!=null)
						icon.xPos = iconNode.getAttributes().getNamedItem("xPosition").getTextContent().toLowerCase(loc).trim();
					if (iconNode.getAttributes().getNamedItem("yPosition")!=null)
						icon.yPos = iconNode.getAttributes().getNamedItem("yPosition").getTextContent().toLowerCase(loc).trim();

					Node socialMedia = (Node) xpath.evaluate("SocialMedia", iconNode, XPathConstants.NODE);
					if (socialMedia!=null) {
						if (socialMedia.getAttributes().getNamedItem("type")!=null)
							icon.socialNetwork = socialMedia.getAttributes().getNamedItem("type").getTextContent().toLowerCase(loc).trim();
					}

					Node socialMediaText = (Node) xpath.evaluate("SocialMedia/SocialMediaText", iconNode, XPathConstants.NODE);
					if (socialMediaText!=null)
						icon.socialMessage = socialMediaText.getTextContent().trim();

					Node socialMediaURL = (Node) xpath.evaluate("SocialMedia/SocialMediaURL", iconNode, XPathConstants.NODE);
					if (socialMediaURL!=null)
						icon.socialURL = socialMediaURL.getTextContent().trim();

					Node socialMediaImage = (Node) xpath.evaluate("SocialMedia/StaticResource", iconNode, XPathConstants.NODE);
					if (socialMediaImage!=null)
						icon.socialImage=socialMediaImage.getTextContent().trim();

					Node click = (Node) xpath.evaluate("IconClicks/IconClickThrough", iconNode, XPathConstants.NODE);
					if (click!=null)
						icon.click = click.getTextContent().trim();

					Node clickBack = (Node) xpath.evaluate("IconClicks/IconClickFallback", iconNode, XPathConstants.NODE);
					if (clickBack!=null)
						icon.clickBack = clickBack.getTextContent().trim();

					Node clickTrack = (Node) xpath.evaluate("IconClicks/IconClickTracking", iconNode, XPathConstants.NODE);
					if (clickTrack!=null)
						icon.clickTrack = clickTrack.getTextContent().trim();

					// The first StaticResource child is used whatever its type attribute, so it
					// may be the same element as the highlight image below.
					Node res = (Node) xpath.evaluate("StaticResource", iconNode, XPathConstants.NODE);
					if (res!=null) {
						icon.resource = res.getTextContent().trim();
						if (res.getAttributes().getNamedItem("creativeType")!=null)
							icon.resourceType = res.getAttributes().getNamedItem("creativeType").getTextContent().trim();
					}

					//highlightImage
					Node resHighlightImage = (Node) xpath.evaluate("StaticResource[@type='highlightImage']", iconNode, XPathConstants.NODE);
					// Filled only from a StaticResource whose type attribute is highlightImage.
					if (resHighlightImage!=null) {
						icon.hiResource = resHighlightImage.getTextContent().trim();
					}

					linearMenuIcons.add(icon);
				}

				// Only the first ClickThrough of this extension is kept; getClickExtension returns
				// "" when there is none.
				nodes = (NodeList)xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCClickThruExtension']/ClickThrough", document, XPathConstants.NODESET);
				if (nodes.getLength()>0)
					clickExtension=nodes.item(0).getTextContent().trim();

				Node vNode = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Version", document, XPathConstants.NODE);
				if (vNode!=null)
					linearMenuVersion=vNode.getTextContent().trim();

				// Buttons are read only when a Buttons container exists.
				Node bNode = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Buttons", document, XPathConstants.NODE);
				if (bNode!=null) {
					nodes = (NodeList)xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtension']/Buttons/Button", document, XPathConstants.NODESET);
					for (int i=0; i< nodes.getLength(); i++) {
						Node buttonNode = nodes.item(i);
						SClinearButton button=new SClinearButton();
						Node buttonTitle = (Node) xpath.evaluate("ButtonTitle", buttonNode, XPathConstants.NODE);
						if (buttonTitle!=null) button.title=buttonTitle.getTextContent().trim();
						Node buttonClick = (Node) xpath.evaluate("ButtonClicks/ButtonClickThrough", buttonNode, XPathConstants.NODE);
						if (buttonClick!=null) button.click=buttonClick.getTextContent().trim();
						Node buttonClickBack = (Node) xpath.evaluate("ButtonClicks/ButtonClickFallback", buttonNode, XPathConstants.NODE);
						if (buttonClickBack!=null) button.clickBack=buttonClickBack.getTextContent().trim();
						Node buttonClickTrack = (Node) xpath.evaluate("ButtonClicks/ButtonClickTracking", buttonNode, XPathConstants.NODE);
						if (buttonClickTrack!=null) button.clickTrack=buttonClickTrack.getTextContent().trim();
						linearMenuButtons.add(button);
					}
				}

				//Check for SCLinearMenuExtensionPlus version 1.0

				vNode = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtensionPlus']/Version", document, XPathConstants.NODE);
				// From here on, each break leaves linearMenuPlus unset; it is assigned only when
				// version "1.0" and a Menu element are both present.
				if (vNode==null || !vNode.getTextContent().trim().equalsIgnoreCase("1.0")) break;
				OISlinearMenuPlus menuPlus = new OISlinearMenuPlus();

				bNode = (Node) xpath.evaluate("/VAST/Ad/Extensions/Extension[@name='SCLinearMenuExtensionPlus']/Menu", document, XPathConstants.NODE);
				if (bNode==null) break;

				// A Menu element must carry callToActionPosition and buttonsAlignment; a missing
				// one throws here and the catch marks the whole parse as failed.
				Node ctaAlign = bNode.getAttributes().getNamedItem("callToActionPosition");
				// Mapping: topRight 3, topLeft 2, bottomRight 1, and any other value (bottomLeft
				// included) 0.
				if (ctaAlign.getTextContent().equalsIgnoreCase("topRight")) menuPlus.setCtaPosition(3);
				else if (ctaAlign.getTextContent().equalsIgnoreCase("topLeft")) menuPlus.setCtaPosition(2);
				else if (ctaAlign.getTextContent().equalsIgnoreCase("bottomRight")) menuPlus.setCtaPosition(1);
				else menuPlus.setCtaPosition(0);

				// Only "horizontal" gives 1; every other value gives 0.
				ctaAlign = bNode.getAttributes().getNamedItem("buttonsAlignment");
				if (ctaAlign.getTextContent().equalsIgnoreCase("horizontal")) menuPlus.setButtonsAlignment(1);
				else menuPlus.setButtonsAlignment(0);

				ctaAlign = bNode.getAttributes().getNamedItem("callToActionLabel");
				if (ctaAlign !=null) menuPlus.setCtaLabel(ctaAlign.getTextContent().trim());

				ctaAlign = (Node) xpath.evaluate("MenuOpenTracking", bNode, XPathConstants.NODE);
				if (ctaAlign !=null) menuPlus.setMenuOpenTracker(ctaAlign.getTextContent().trim());

				// Only buttons that pass every check below are added; a rejected button is skipped
				// without failing the parse.
				ArrayList<OISlinearMenuPlus.Button> btns= new ArrayList<>();
				NodeList btnL = (NodeList) xpath.evaluate("Buttons/Button", bNode, XPathConstants.NODESET);

				for (int i=0; btnL!=null && i< btnL.getLength(); i++) {
					Node buttonNode = btnL.item(i);
					OISlinearMenuPlus.Button button=new OISlinearMenuPlus.Button();
					OISlinearMenuPlus.ButtonClick buttonClick=new OISlinearMenuPlus.ButtonClick();
					// Every Button needs a type attribute; without it the read throws and the
					// parse fails.
					buttonClick.setClickType(buttonNode.getAttributes().getNamedItem("type").getTextContent().trim());
					Node buttonTarget = (Node) xpath.evaluate("TargetClickThroughUrl", buttonNode, XPathConstants.NODE);
					if (buttonTarget!=null) buttonClick.setClickThrough(buttonTarget.getTextContent().trim());
					buttonTarget = (Node) xpath.evaluate("TargetClickFallbackUrl", buttonNode, XPathConstants.NODE);
					if (buttonTarget!=null) buttonClick.setClickFallback(buttonTarget.getTextContent().trim());
					buttonTarget = (Node) xpath.evaluate("ClickTracking", buttonNode, XPathConstants.NODE);
					if (buttonTarget!=null) buttonClick.setClickTracking(buttonTarget.getTextContent().trim());

					// Runs once; each break drops the current button, and only reaching btns.add
					// keeps it.
					do {
						// web, social and calendar need a TargetClickThroughUrl; appDownload, call
						// and map need their own target data in extraData; any other type is
						// dropped.
						if ( buttonClick.getClickType().equalsIgnoreCase("web") || buttonClick.getClickType().equalsIgnoreCase("social") || buttonClick.getClickType().equalsIgnoreCase("calendar")) {
							if (buttonClick.getClickThrough()==null) break;
						} else if (buttonClick.getClickType().equalsIgnoreCase("appDownload")) {
							buttonTarget = (Node) xpath.evaluate("TargetAppBundle/Android", buttonNode, XPathConstants.NODE);
							if (buttonTarget==null) break;
							buttonClick.setExtraData(buttonTarget.getTextContent().trim());
						} else if (buttonClick.getClickType().equalsIgnoreCase("call")) {
							buttonTarget = (Node) xpath.evaluate("TargetPhoneNumber", buttonNode, XPathConstants.NODE);
							if (buttonTarget==null) break;
							buttonClick.setExtraData(buttonTarget.getTextContent().trim());
						} else if (buttonClick.getClickType().equalsIgnoreCase("map")) {
							Node target = (Node) xpath.evaluate("TargetLocation", buttonNode, XPathConstants.NODE);
							if (target==null) break;
							Node latitude = (Node) xpath.evaluate("Latitude", target, XPathConstants.NODE);
							Node longitude = (Node) xpath.evaluate("Longitude", target, XPathConstants.NODE);
							Node query = (Node) xpath.evaluate("Query", target, XPathConstants.NODE);
							// Coordinates take priority over a query. Example: Latitude 52.5 and
							// Longitude 13.4 give extraData "52.5,13.4".
							if (latitude!=null && longitude !=null) {
								buttonClick.setExtraData(latitude.getTextContent().trim()+","+longitude.getTextContent().trim());
							} else if (query!=null){
								buttonClick.setExtraData(query.getTextContent().trim());
							} else break;
						} else break;

						button.setClick(buttonClick);

						Node resource = (Node) xpath.evaluate("Resource/StaticImage", buttonNode, XPathConstants.NODE);
						Node label = (Node) xpath.evaluate("Resource/Label", buttonNode, XPathConstants.NODE);
						// An image resource takes priority over a label; a button with neither is
						// dropped.
						if (resource!=null) {
							button.setType(0);
							button.setStaticResourceURL(resource.getTextContent().trim());
							Node width = (Node) xpath.evaluate("Resource/StaticImageWidth", buttonNode, XPathConstants.NODE);
							Node height = (Node) xpath.evaluate("Resource/StaticImageHeight", buttonNode, XPathConstants.NODE);
							// An image button without both size elements is dropped, even though
							// its URL has already been set.
							if (width==null || height==null) break;
							button.setStaticResourceWidth(Integer.parseInt(width.getTextContent().trim()));
							button.setStaticResourceHeight(Integer.parseInt(height.getTextContent().trim()));
						} else if (label!=null) {
							button.setType(1);
							button.setTitle(label.getTextContent().trim());

							Node color = (Node) xpath.evaluate("Resource/LabelColor", buttonNode, XPathConstants.NODE);
							Node color2 = (Node) xpath.evaluate("Resource/BackgroundColor", buttonNode, XPathConstants.NODE);

							// Both colors are needed to use the XML values; if one is missing,
							// both fall back to black text on white. Color.parseColor throws on a
							// malformed color and fails the parse.
							if (color==null || color2==null) {
								button.setLabelColor(Color.BLACK);
								button.setBackgroundColor(Color.WHITE);
							} else {
								button.setLabelColor(Color.parseColor(color.getTextContent().trim()));
								button.setBackgroundColor(Color.parseColor(color2.getTextContent().trim()));
							}
						} else break;
						// Reached only when no break fired for this button.
						btns.add(button);
					} while (false);
				}
				menuPlus.setButtons(btns);
				// Assigned only after every button has been processed, so any throw above leaves
				// linearMenuPlus unset.
				linearMenuPlus = menuPlus;

			} while (false);

			// parse ad verifications from the known InLine sources

			// Classic AdVerifications
			{
				// Verifications are read only under InLine, from three places; all three append to
				// the same list, so a vendor listed in more than one place appears more than once.
				Node adVerificationsNode = (Node) xpath.evaluate("/VAST/Ad/InLine/AdVerifications", document, XPathConstants.NODE);
				if (adVerificationsNode != null) {
					nodes = (NodeList)xpath.evaluate("Verification", adVerificationsNode, XPathConstants.NODESET);
					for( int i = 0; i < nodes.getLength(); ++i ) {
						parseAdVerificationNode(xpath, nodes.item(i));
					}
				}
			}

			// Alternative: Extensions Configuration
			//   type 'AdVerifications'
			//     one or more vendors of type 'AdVerifications'
			//       a set of Verification for OM SDK
			{
				// Only the first Extension of type AdVerifications is read, but every
				// AdVerifications group inside it is read.
				Node extensionNode = (Node) xpath.evaluate("/VAST/Ad/InLine/Extensions/Extension[@type='AdVerifications']", document, XPathConstants.NODE);
				if (extensionNode != null) {
					nodes = (NodeList)xpath.evaluate("AdVerifications", extensionNode, XPathConstants.NODESET);
					for( int i = 0; i < nodes.getLength(); ++i ) {

						Node onePackageNode = (Node) nodes.item(i);

						NodeList verificationNodes = (NodeList)xpath.evaluate("Verification", onePackageNode, XPathConstants.NODESET);
						for( int j = 0; j < verificationNodes.getLength(); ++j ) {
							parseAdVerificationNode(xpath, verificationNodes.item(j));
						}

					}
				}
			}

			// Alternative: Smart
			{
				// Smart-style verifications sit directly under the extension named
				// SmartAdVerifications.
				Node extensionNode = (Node) xpath.evaluate("/VAST/Ad/InLine/Extensions/Extension[@name='SmartAdVerifications']", document, XPathConstants.NODE);
				if (extensionNode != null) {
					nodes = (NodeList)xpath.evaluate("Verification", extensionNode, XPathConstants.NODESET);
					for( int j = 0; j < nodes.getLength(); ++j ) {
						parseAdVerificationNode(xpath, nodes.item(j));
					}
				}
			}

		} catch (Exception e) {
            // The error tracker fires before the listener below is told of the failure.
            hasErrors=true;
			e.printStackTrace();
			OISlog.w("parseDocument Failed");
			callTracker("error");
		}
		// Success needs no pending wrapper fetch and no error. setAdType runs only on success,
		// right before onParseComplete.
		if (parserListener!=null && !wait && !hasErrors) {
            setAdType();
            parserListener.onParseComplete();
        } else if (parserListener!=null && !wait && hasErrors) {
            parserListener.onParseError();
        }
	}

	/**
	 * Parses raw XML and runs parseDocument. If the XML does not parse, the page is converted once
	 * with OISvast2wrapper.toVAST2 and parsed again with displayAd set; a second failure goes to
	 * onParseError.
	 */
	public void parseFromString(String page, String forceAdType) {
        xmlContent = page;
        forceType = forceAdType;
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Turning off external entities is best effort; a parser that rejects these features
			// still parses with its own defaults.
			docFactory.setNamespaceAware(true);
			// do not resolve external entities where the parser supports it
			try {
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			InputSource inputSource = new InputSource(new StringReader(page));
			// Only XML parse errors reach the catch below, because parseDocument handles its own
			// exceptions.
			document = docBuilder.parse(inputSource);
			parseDocument();
		} catch (Exception e) {
            // displayAd bounds the retry to a single conversion: the recursive call sees it set
            // and reports an error instead of converting again.
            if (!displayAd) {
                displayAd=true;
                // The forced type is kept for the converted page.
                parseFromString(OISvast2wrapper.toVAST2(page,0,0), forceAdType);
            } else {
                OISlog.w("parseFromString Failed");
                if (parserListener!=null) parserListener.onParseError();
            }
		}
	}

	/**
	 * Fetches the URL with OIShttp and parses the response; a failed fetch sets hasErrors and
	 * reports onParseError.
	 */
	public void parseFromUri(String url) {
        OISlog.i("Parsing "+url);
		OIShttp http=new OIShttp();
        // The listener is registered before get is called, so the response is always handled by
        // this object.
        http.setHttpListener(new OIShttp.HttpListener() {
            @Override
            public void onError(String message) {
                //report the failed fetch to the listener
                hasErrors=true;
                if (parserListener!=null) parserListener.onParseError();
            }

            // The outer parse has already set wait, so a failed fetch of a wrapper target is
            // reported here through onParseError.
            @Override
            public void onResponse(String response, String url) {
                // Wrapped responses are parsed with no forced type, so the fetched document's
                // creative type is detected from its own content.
                parseFromString(response, "");
            }
        });
		http.get(url);
	}

	/**
	 * Setting a non-empty type before parsing stops setAdType from changing it.
	 */
	public void setAdTypeTo(String type) {
	    this.adType=type;
    }

    /**
     * Not derived from the XML; the caller sets it, and getLinearMenuHeight returns it.
     */
    public void setLinearMenuHeight(int linearMenuHeight) {
        this.linearMenuHeight = linearMenuHeight;
    }

    public void setParserListener(ParserListener parserListener) {
        this.parserListener=parserListener;
    }

	public void setTrackingListener(OIS.TrackingListener trackingListener) {
	    this.trackingListener=trackingListener;
    }

    /**
     * For each request, parseDocument reports at the last wrapper level only; parseFromString and
     * the fetch listener report failures that happen before parseDocument runs.
     */
    public interface ParserListener {
        void onParseError();
        void onParseComplete();
    }

}
