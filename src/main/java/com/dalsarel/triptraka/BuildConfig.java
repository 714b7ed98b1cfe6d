package com.dalsarel.triptraka;

public final class BuildConfig {
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String APPCENTER_KEY = "YOUR_APPCENTER_KEY";
	public static final String APPLICATION_ID = "com.example.brandapp";
	public static final String BASE_URL = "https://api.travel-app.example/";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	public static final String DB_NAME = "db_brand_prod";
	public static final String FLAVOR = "prodBrandapp";
	public static final String FLAVOR_brand = "brandapp";
	public static final String FLAVOR_environment = "prod";
	public static final Boolean ISBRANDED = Boolean.valueOf(true);
	public static final int VERSION_CODE = 51195;
	public static final String VERSION_NAME = "6.20.591";

	public BuildConfig() {
	}

	/** The server's base URL: BASE_URL unless the JVM system property triptraka.baseUrl is set (read on each call, so a test can set it at any time). */
	public static String baseUrl() {
		return System.getProperty("triptraka.baseUrl", BASE_URL);
	}
}
