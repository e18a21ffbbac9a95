package com.velvovik.sdk.android;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.velvovik.sdk.android";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "4.6.6";
    public static final int VERSION_CODE = 406600;

    public static final boolean BETA = false;

    public static final String ADAPTER_APPLOVIN = "13.6.2.0";
    public static final String ADAPTER_BIGO = "5.8.0.0";
    public static final String ADAPTER_CHARTBOOST = "9.11.1.0";
    public static final String ADAPTER_EXCHANGE = "4.6.6";
    public static final String ADAPTER_FACEBOOK = "6.21.0.1";
    public static final String ADAPTER_FYBER = "8.4.4.0";
    public static final String ADAPTER_GOOGLE = "25.2.0.0";
    public static final String ADAPTER_HYPRMX = "6.4.6.0";
    public static final String ADAPTER_INMOBI = "11.2.0.0";
    public static final String ADAPTER_IRONSOURCE = "9.4.0.0";
    public static final String ADAPTER_KIDOZ = "10.1.6.0";
    public static final String ADAPTER_OGURY = "6.2.2.0";
    public static final String ADAPTER_MADEX = "1.7.7.1";
    public static final String ADAPTER_MATICOO = "1.8.6.3";
    public static final String ADAPTER_MINTEGRAL = "17.1.51.0";
    public static final String ADAPTER_MONETRIX = "1.2.0.2";
    public static final String ADAPTER_PANGLE = "7.9.1.3";
    public static final String ADAPTER_PRADO = "10.1.6.0";
    public static final String ADAPTER_PROMO = "4.0.2";
    public static final String ADAPTER_PUBMATIC = "5.0.0.0";
    public static final String ADAPTER_SMAATO = "23.0.1.0";
    public static final String ADAPTER_STARTIO = "5.3.0.0";
    public static final String ADAPTER_SUPERAWESOME = "10.0.0.0";
    public static final String ADAPTER_UNITY = "4.17.0.0";
    public static final String ADAPTER_VERVE = "3.8.1.0";
    public static final String ADAPTER_VUNGLE = "7.7.2.1";
    public static final String ADAPTER_YANGO = "7.18.5.0";
    public static final String ADAPTER_YSONETWORK = "1.3.6.0";
}
