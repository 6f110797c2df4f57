// Stand-in for the OM SDK partner build's script injector (com.iab.omid.library.arenadaemon.b_2):
// puts a script element with the given content at the start of the HTML head, or of the document.
package com.iab.omid.library.arenadaemon;

public final class b_2 {

    private b_2() {
    }

    public static String a(String jsScriptContent, String htmlContent) {
        String script = "<script type=\"text/javascript\">" + jsScriptContent + "</script>";
        int head = htmlContent.toLowerCase().indexOf("<head");
        if (head >= 0) {
            int end = htmlContent.indexOf('>', head);
            if (end >= 0) return htmlContent.substring(0, end + 1) + script + htmlContent.substring(end + 1);
        }
        return script + htmlContent;
    }
}
