/*
 * Static wrapper that passes a script body and an HTML string to b_2.a and returns its result.
 */
package com.iab.omid.library.arenadaemon;

public final class ScriptInjector {

    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String jsScriptContent, String htmlContent) {
        return b_2.a(jsScriptContent, htmlContent);
    }

}
