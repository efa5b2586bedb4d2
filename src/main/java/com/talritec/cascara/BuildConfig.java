package com.talritec.cascara;

public final class BuildConfig {
  public static final String APP = "floro";
  public static final String DOMINIO = "floro.example";
  public static final String INICIO = "https://floro.example/";
  public static final String NUBE = "https://cuenta.example";
  public static final String MARCA = "ExampleApp/1";
  public static final String CANAL = "directa";
  public static final boolean LLAVE_FIJA = true;
  public static final String APPLICATION_ID = "com.talritec.floro";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "floroDirecta";
  public static final String FLAVOR_app = "floro";
  public static final String FLAVOR_canal = "directa";
  public static final String GOOGLE_WEB = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final int VERSION_CODE = 154;
  public static final String VERSION_NAME = "0.13.0";
}
