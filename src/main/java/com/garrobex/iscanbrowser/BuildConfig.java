package com.garrobex.iscanbrowser;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrobex.iscanbrowser";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "3.93";
  public static final long TIMESTAMP = 1614795167132L;
  public static final boolean isGPlayVersion = true;
  public static final String SEED = "SEED_PLACEHOLDER";
  public static final String DEV_CIH_LOGIN = "LOGIN_PLACEHOLDER";
  public static final String DEV_CIH_PW = "PASSWORD_PLACEHOLDER";
}
