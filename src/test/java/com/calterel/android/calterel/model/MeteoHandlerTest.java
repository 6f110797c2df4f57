/*
 * Feeds a sample calteRel answer through MeteoHandler with the platform SAX parser. It checks how
 * values are rewritten for the screens: flags are lowercased with a flag_ prefix, decimal commas
 * become points, and units are trimmed from temperatures and wind. Dates become a day label. Other
 * tests read the advertising and app-rating blocks, an answer without a place, and the day-0 and
 * long-term limits from the same sample.
 */
package com.calterel.android.calterel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InvalidObjectException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class MeteoHandlerTest {

    /**
     * The one sample that most tests use. It has a km/h wind and a knots wind, a marine block with
     * two giorno days, an ad unit with and without size, and flag texts.
     */
    static final String FORECAST = "<calteRel cacheTimeExpiration='7' localDate='05/03/2025 09:30'>"
            + "<localita lid='42' nome='Roma' type='0'/>"
            + "<situazione flag='ABC' temperatura='12,5°C' temperaturaF='54°F'/>"
            + "<giornaliero data='05/03/2025' numero='x' min='3'/>"
            + "<previsione day='0'><riga ora='10' wind='15km/h' windKM='15km/h' flag='N' temperatura='7°C'/>"
            + "<riga ora='11' wind='10 nodi'/></previsione>"
            + "<marine><giorno><riga ora='now'/></giorno><giorno><riga ora='9'/><riga ora='12'/></giorno></marine>"
            + "<adv content_url='http://127.0.0.1/adv?standard=1'><unit nome='DFP_HOME_AD_UNIT' id='/1/home'/>"
            + "<unit nome='DFP_INTERNAL_AD_UNIT' id='/1/in' size='300x250'/>"
            + "<targeting><param nome='zona' valore='centro'/></targeting></adv>"
            + "<testi><simbolo id='1'>Sereno</simbolo><flag id='ABC'>Allerta gialla</flag></testi>"
            + "<appRating stopDays='30' pauseDays='7'><period days='10' launches='5'/></appRating>"
            + "</calteRel>";

    /**
     * Builds a new handler for each parse, so nothing carries over between answers. getParsedData
     * is read only after the parse has finished.
     */
    static Meteo parse(String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        MeteoHandler handler = new MeteoHandler(RuntimeEnvironment.getApplication());
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler.getParsedData();
    }

    @Test
    public void forecastAnswerRewritesValuesAsTheScreensReadThem() throws Exception {
        Meteo meteo = parse(FORECAST);
        meteo.checkIsValid();

        assertEquals("42", meteo.getLocalita().get("lid"));
        assertEquals("flag_abc", meteo.getSituazione().get("flag"));
        // "12,5°C" becomes "12.5°": the comma becomes a point and the unit letter is dropped.
        // Fahrenheit loses its F the same way.
        assertEquals("12.5°", meteo.getSituazione().get("temperatura"));
        assertEquals("54°", meteo.getSituazione().get("temperaturaF"));
        Map<String, String> day = meteo.getGiornaliero().get(0);
        // numero is rebuilt from data 05/03/2025 as a capitalised weekday name, an optional dot, a
        // space and the day of the month 5. The pattern accepts the name in any locale.
        assertTrue(day.get("numero").matches("\\p{Lu}\\p{L}+\\.? 5"));
        Map<String, String> row = meteo.getForecast().get(0).get(0);
        assertEquals("15", row.get("wind"));
        assertEquals("15", row.get("windKM"));
        assertEquals("flag_n", row.get("flag"));
        assertEquals("7°", row.get("temperatura"));
        // "10 nodi" keeps only the number and the space before the unit word.
        assertEquals("10 ", meteo.getForecast().get(0).get(1).get("wind"));
        // Marine gets one entry per giorno, and each entry holds that day's rows, so the second
        // day has 2.
        assertEquals(2, meteo.getMarine().size());
        assertEquals(2, meteo.getMarine().get(1).size());
        assertEquals("Allerta gialla", meteo.getFlagDescriptions().get("flag_abc"));
        assertEquals(7, meteo.getCacheTimeExpiration());
    }

    @Test
    public void advertisingAndRatingBlocks() throws Exception {
        Meteo meteo = parse(FORECAST);

        assertEquals("http://127.0.0.1/adv?standard=1", meteo.getAdvContentUrl());
        assertEquals("/1/home", meteo.getAdvUnits().get("DFP_HOME_AD_UNIT"));
        // A unit with a size attribute is stored as a map of its attributes. A unit without one is
        // stored as its id string only.
        assertEquals("/1/in", ((Map<?, ?>) meteo.getAdvUnits().get("DFP_INTERNAL_AD_UNIT")).get("id"));
        assertEquals("centro", meteo.getAdvTargeting().get("zona"));
        assertEquals(30, meteo.getAppRatingConfig().getStopDays());
        assertEquals(5, meteo.getAppRatingConfig().getPeriods().get(0).getLaunches());
    }

    @Test
    public void answerWithoutPlaceIsInvalidAndCarriesNoLifetime() throws Exception {
        Meteo meteo = parse("<calteRel return='0'><errore>no</errore></calteRel>");
        // With no cacheTimeExpiration attribute the lifetime is -1, and with no adv block the
        // units are null rather than empty.
        assertEquals(-1, meteo.getCacheTimeExpiration());
        assertNull(meteo.getAdvUnits());
        try {
            meteo.checkIsValid();
            fail("an answer without localita must not be cached");
        } catch (InvalidObjectException expected) {
        }
    }

    @Test
    public void dayZeroIsThreeHourlyBeforeTheThresholdHourOfThePlace() throws Exception {
        Meteo meteo = parse(FORECAST);
        // Both limits are inclusive from the value asserted true: day 0 counts as three-hourly
        // from 10 on, and the forecast counts as long term from 7 on.
        assertTrue(meteo.isDay0Trihoral(10));
        assertTrue(!meteo.isDay0Trihoral(9));
        assertTrue(!meteo.isLongTerm(6));
        assertTrue(meteo.isLongTerm(7));
    }
}
