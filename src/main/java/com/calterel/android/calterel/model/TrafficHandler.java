/*
 * Turns traffic XML into a list of string maps, one for each "row" element, and passes the list to
 * a Traffico object when the document ends. A row's "sigla" attribute becomes a map entry, as does
 * the text of its image, time/timeAgo, title and description children. Flags record which child is
 * open so characters() knows which entry to write, and one shared StringBuilder gathers the text
 * of time, title and description. Image text is turned into a drawable resource id through the
 * context. startDocument creates the holder and the list, and getParsedData returns the holder
 * after parsing.
 */
package com.calterel.android.calterel.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TrafficHandler extends DefaultHandler {

    private Traffico traffico;
    /**
     * The map for the row being parsed. Child elements write into it until the row closes.
     */
    private HashMap<String, String> traffico_s;

    private Context context;
    private List<Map<String, String>> traffici;

    /**
     * Each flag is set when its element opens and cleared when it closes, and characters() checks
     * them in this order.
     */
    private boolean intag_image, intag_time, intag_description, intag_title;

    /**
     * Cleared when each time, description or title element opens, so text chunks from several
     * characters() calls build up into one value.
     */
    private StringBuilder text = new StringBuilder();

    public TrafficHandler(Context c) {
        this.context = c;
    }

    /**
     * Capitalises the first character and lowercases the rest, so "rOMA" becomes "Roma". An empty
     * string is returned unchanged.
     */
    public static String upperFirst(String str) {
        String retval = str;
        if (str.length() > 0) {
            retval = Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase();
        }
        return retval;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (intag_image) {
            // Keeps the last path segment and strips ".png", so "icons/road.png" becomes "road".
            // That name is then looked up as a drawable in the app package, and Android returns 0
            // when no such resource exists.
            String image_name[] = new String(ch, start, length).split("/");
            String image_file = image_name[image_name.length - 1].replace(".png", "");
            int id = context.getResources().getIdentifier(image_file, "drawable", context.getPackageName());
            traffico_s.put("image", String.valueOf(id));
        } else if (intag_time) {
            // The entry is rewritten on each chunk with everything gathered so far, so it ends up
            // holding the full text.
            String time = text.append(ch, start, length).toString();

            // Time and title are stored with a trailing space, while description is stored as is.
            traffico_s.put("time", time + " ");
        } else if (intag_title) {
            String title = text.append(ch, start, length).toString();

            traffico_s.put("title", title + " ");
        } else if (intag_description) {
            String description = text.append(ch, start, length).toString();

            traffico_s.put("description", description);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // The collected rows are handed to the Traffico holder only once, at the end of parsing.
        this.traffico.setTraffico(traffici);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equals("row")) {

            traffici.add(traffico_s);
        }
        if (localName.equals("image")) {
            intag_image = false;
        }
        // Time and timeAgo write to the same "time" key, so whichever appears later in a row wins.
        if (localName.equals("time") || localName.equals("timeAgo")) {
            intag_time = false;
        }
        if (localName.equals("description")) {
            intag_description = false;
        }
        if (localName.equals("title")) {
            intag_title = false;
        }
    }

    public Traffico getParsedData() {
        return this.traffico;
    }

    @Override
    public void startDocument() throws SAXException {
        this.traffico = new Traffico();
        this.traffici = new ArrayList<Map<String, String>>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        if (localName.equals("row")) {
            // Each row starts a new map, and "sigla" is stored only when the attribute is present.
            traffico_s = new HashMap<String, String>();
            String sigla = atts.getValue("sigla");
            if (sigla != null) {
                traffico_s.put("sigla", sigla);
            }
        } else if (localName.equals("image")) {
            intag_image = true;
        } else if (localName.equals("time") || localName.equals("timeAgo")) {
            intag_time = true;
            text.setLength(0);
        } else if (localName.equals("description")) {
            intag_description = true;
            text.setLength(0);
        } else if (localName.equals("title")) {
            intag_title = true;
            text.setLength(0);
        }
    }
}
