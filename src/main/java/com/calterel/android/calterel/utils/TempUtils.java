package com.calterel.android.calterel.utils;

import java.util.ArrayList;

public class TempUtils {

    /**
     * Convert temperature to Fahrenheit
     *
     * @param  temperature Temperature to convert (Celsius)
     * @return float Temperature converted in Fahrenheit
     */
    public static float convertCelsiusToFahrenheit (float temperature) {
        // Rounds to one decimal: 21.3 °C gives 70.34, then 703 after ×10 and rounding, so 70.3.
        return (float)  Math.round(((9 * temperature / 5) + 32)*10)/10 ;
    }

    public static ArrayList<Float> convertCelsiusToFahrenheitList(ArrayList<Float> temperatures) {
        ArrayList<Float> temperaturesConversion = new ArrayList<>();

        for (Float temperatureRow: temperatures) {
            // Null entries stay null and order is kept, so indexes match the input list.
            temperaturesConversion.add(temperatureRow != null ? convertCelsiusToFahrenheit(temperatureRow) : null);
        }

        return temperaturesConversion;
    }

    /**
     * Convert temperature to Celsius from Fahrenheit
     *
     * @param  temperature Temperature to convert (Fahrenheit)
     * @return float Temperature converted in Celsius
     */
    public static float convertFahrenheitToCelsius (float temperature) {
        // Rounds to one decimal: 70.3 °F gives 21.277…, so 21.3.
        return (float) Math.round(5 * (temperature - 32) / 9 *10) /10;
    }
}
