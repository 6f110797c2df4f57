/*
 * Holds process-wide static settings: sandbox mode, notification panel visibility, per-area
 * console log flags and server endpoints. Flags are plain static fields with getters and setters,
 * so a change applies to every later caller in the process. Endpoint getters return built-in
 * constants unless a system property named in the comment below overrides them.
 */
package com.calrolin.bdarenaconnector.core;

/**
 * The BDArenaSettings is used to store and retrieve Arena settings
 *
 */
public class BDArenaSettings {

    /**
     * Read through isRunInSandbox when an ad request chooses between the sandbox and live
     * environment values.
     */
    private static boolean RUN_IN_SANDBOX = true;

    private static boolean SHOW_NOTIFICATION_PANEL = true;

    private static boolean ENABLE_ARENA_GATE_CONSOLE_LOG = false;
    private static boolean ENABLE_ARENA_CHAT_CONSOLE_LOG = false;
    private static boolean ENABLE_ARENA_PLAY_CONSOLE_LOG = false;
    private static boolean ENABLE_ARENA_ADV_CONSOLE_LOG = false;

    private static final String ArenaGateHost = "gate.gameservice.example";
    private static final int ArenaGatePort = 1030;

    private static final String ArenaLeaderboardHost = "leaderboards.gameservice.example";
    private static final int ArenaLeaderboardPort = 3030;

    private static final String ArenaPushHost = "push.gameservice.example";
    private static final int ArenaPushPort = 4030;

    private static final String ArenaAdvHost = "adv.gameservice.example";
    private static final int ArenaAdvPort = 2030;

    private static final String ArenaRestApiURL = "https://api.gameservice.example/";

    // A run may point the library at another arena server (e.g. a local stand-in) with the system
    // properties bdarena.host, bdarena.<gate|leaderboards|push|adv>.port and bdarena.rest.url.

    private static final String PRIVACY_URL = ArenaRestApiURL + "privacy_contents/get_privacy.php?language=";

    /**
     * Any language other than "en", compared case-insensitively, is replaced by "it"; "EN" passes
     * through unchanged as "EN". The language must not be null, because equalsIgnoreCase is called
     * on it. The URL is built from the constant REST base, so bdarena.rest.url does not affect it.
     */
    public static String getPrivacyURL(String language){

        return PRIVACY_URL + (!language.equalsIgnoreCase("en")?"it":language);
    }

    public static boolean isEnabledArenaAdvConsoleLog() {
        return ENABLE_ARENA_ADV_CONSOLE_LOG;
    }

    public static boolean isEnabledArenaChatConsoleLog() {
        return ENABLE_ARENA_CHAT_CONSOLE_LOG;
    }

    public static boolean isEnabledArenaGateConsoleLog() {
        return ENABLE_ARENA_GATE_CONSOLE_LOG;
    }

    public static boolean isEnabledArenaPlayConsoleLog() {
        return ENABLE_ARENA_PLAY_CONSOLE_LOG;
    }

    protected static boolean isRunInSandbox() {
        return RUN_IN_SANDBOX;
    }

    public static void setEnabledArenaAdvConsoleLog(boolean enabledArenaAdvConsoleLog) {
        ENABLE_ARENA_ADV_CONSOLE_LOG = enabledArenaAdvConsoleLog;
    }

    public static void setEnabledArenaChatConsoleLog(boolean enabledArenaChatConsoleLog) {
        ENABLE_ARENA_CHAT_CONSOLE_LOG = enabledArenaChatConsoleLog;
    }

    public static void setEnabledArenaGateConsoleLog(boolean enabledArenaGateConsoleLog) {
        ENABLE_ARENA_GATE_CONSOLE_LOG = enabledArenaGateConsoleLog;
    }

    public static void setEnabledArenaPlayConsoleLog(boolean enabledArenaPlayConsoleLog) {
        ENABLE_ARENA_PLAY_CONSOLE_LOG = enabledArenaPlayConsoleLog;
    }

    protected static void setRunInSandbox(boolean RUN_IN_SANDBOX) {
        BDArenaSettings.RUN_IN_SANDBOX = RUN_IN_SANDBOX;
    }

    public static void setShowNotificationPanel(boolean SHOW) {
        SHOW_NOTIFICATION_PANEL = SHOW;
    }

    public static boolean showsNotificationPanel() {
        return SHOW_NOTIFICATION_PANEL;
    }

    protected static String getArenaAdvHost() {
        // All hosts read the same bdarena.host property, so setting it moves adv, leaderboards and
        // push to one host together.
        return System.getProperty("bdarena.host", ArenaAdvHost);
    }

    protected static int getArenaAdvPort() {
        // Integer.getInteger falls back to the constant when the property is missing or not a
        // valid integer.
        return Integer.getInteger("bdarena.adv.port", ArenaAdvPort);
    }

    protected static String getArenaGateHost() {
        // Always returns the constant; unlike the other hosts it does not read bdarena.host,
        // although the gate port still reads bdarena.gate.port.
        return ArenaGateHost;
    }

    protected static int getArenaGatePort() {
        return Integer.getInteger("bdarena.gate.port", ArenaGatePort);
    }

    protected static String getArenaLeaderboardsHost() {
        return System.getProperty("bdarena.host", ArenaLeaderboardHost);
    }

    protected static int getArenaLeaderboardsPort() {
        return Integer.getInteger("bdarena.leaderboards.port", ArenaLeaderboardPort);
    }

    public static String getArenaPushHost() {
        return System.getProperty("bdarena.host", ArenaPushHost);
    }

    public static int getArenaPushPort() {
        // BDArenaPushFeedback uses this only as the starting port and as the stop point for
        // redirect loops.
        return Integer.getInteger("bdarena.push.port", ArenaPushPort);
    }

    public static String getArenaRestApiURL() {
        return System.getProperty("bdarena.rest.url", ArenaRestApiURL);
    }
}
