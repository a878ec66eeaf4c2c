package de.teldatia.dfv.rahmenapp_v3;

public final class AppConfig {

    // The INFOnline measurement code; empty: no IOL code configured
    public static String iolCode = "";
}
