/*
 * Builds a list of news categories from SAX parsing events. Each "categoria" element opens a
 * category, and its attributes set the id, name and visibility. Each "notizia" element opens a
 * news item, which takes its attributes and the character data read while it is open. When a
 * "notizia" closes, the item is appended to the current category. When a "categoria" closes, the
 * category is appended to the result list. startDocument must run first so the list exists, and
 * getParsedData returns that list once parsing is done.
 */
package com.calterel.android.calterel.model;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeteoNewsListHandler extends DefaultHandler {

    private MeteoNews meteoNews;
    private MeteoNewsCategory meteoNewsCategory;

    private ArrayList<MeteoNewsCategory> meteoNewsCategoryList;

    /**
     * True only between the start and end of a "notizia" element, so characters() ignores text
     * outside news items, such as whitespace between elements.
     */
    private boolean intag_notizia = false;
    
    /**
     * SAX may deliver one text node in several characters() calls, so only the first chunk of an
     * item replaces its text and the later chunks are appended.
     */
    private boolean isFirstCharsFromNews;

    @Override
    public void characters(char[] chars, int start, int length) {
        // meteoNews keeps pointing at the last item after its tag closes, so the flag is what
        // stops later text from being attached to it.
        if ((meteoNews != null) && intag_notizia) {
            if (isFirstCharsFromNews)
                meteoNews.setText(new String(chars, start, length));
            else
                meteoNews.addText(new String(chars, start, length));
            isFirstCharsFromNews = false;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equals("categoria")) {
            meteoNewsCategoryList.add(meteoNewsCategory);
            // Clearing the current category keeps a closed category from receiving further news.
            meteoNewsCategory = null;
            return;
        }
        if (localName.equals("notizia")) {
            intag_notizia = false;
            // The item is added only when its tag closes, by which point all its text chunks have
            // been collected. This step uses the current category, so news elements are expected
            // inside a "categoria".
            meteoNewsCategory.getNewsList().add(meteoNews);
        }
    }

    public ArrayList<MeteoNewsCategory> getParsedData(){
        return this.meteoNewsCategoryList;
    }

    @Override
    public void startDocument() throws SAXException {
        this.meteoNewsCategoryList = new ArrayList<MeteoNewsCategory>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes atts) throws SAXException {

        if (localName.equals("categoria")) {
            meteoNewsCategory = new MeteoNewsCategory();

            meteoNewsCategory.setNewsList(new ArrayList<MeteoNews>());

            for (int i = 0; i < atts.getLength(); ++i) {
                String att_name = atts.getLocalName(i), att_value = atts
                        .getValue(i);

                // Attribute names are compared case-insensitively, and any attribute not listed is
                // ignored.
                if (att_name.equalsIgnoreCase("id")) {
                    meteoNewsCategory.setId(att_value);
                } else if (att_name.equalsIgnoreCase("nome")) {
                    meteoNewsCategory.setName(att_value);
                } else if (att_name.equalsIgnoreCase("visibile")) {
                    try{
                        // A value that is not an integer, such as "si", sets visibility to 0.
                        meteoNewsCategory.setVisible(Integer.parseInt(att_value));
                    } catch (Exception e) {
                        meteoNewsCategory.setVisible(0);
                    }
                }
            }
        } else if (localName.equals("notizia")) {
            intag_notizia = true;
            isFirstCharsFromNews = true;
            meteoNews = new MeteoNews();

            for (int i = 0; i < atts.getLength(); ++i) {
                String att_name = atts.getLocalName(i), att_value = atts
                        .getValue(i);

                if (att_name.equalsIgnoreCase("id")) {
                    meteoNews.setId(att_value);
                } else if (att_name.equalsIgnoreCase("timestamp")) {
                    meteoNews.setTimestamp(att_value);
                } else if (att_name.equalsIgnoreCase("infodata")) {
                    meteoNews.setInfodata(att_value);
                } else if (att_name.equalsIgnoreCase("img")) {
                    meteoNews.setImg(att_value);
                } else if (att_name.equalsIgnoreCase("url")) {
                    meteoNews.setUrl(att_value);
                } else if (att_name.equalsIgnoreCase("shareurl")) {
                    meteoNews.setShareUrl(att_value);
                }

            }
        }

    }

    @Override
    public void endDocument() throws SAXException {
    }

}
