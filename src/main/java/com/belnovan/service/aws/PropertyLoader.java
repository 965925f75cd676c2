package com.belnovan.service.aws;

import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFuncs;

import java.util.Properties;

/**
 * Reads AwsCredentials.properties, shipped next to this class: the token vending machine
 * address (host:port), useSSL, the app name, and an optional endpoint for the AWS clients.
 */
public class PropertyLoader {
	private static PropertyLoader instance = null;
	private String tokenVendingMachineURL = null;
	private boolean useSSL = false;
	private String appName = null;
	private String awsEndpoint = null;

	public static synchronized PropertyLoader getInstance() {
		if (instance == null) {
			instance = new PropertyLoader();
		}
		return instance;
	}

	private PropertyLoader() {
		try {
			Properties properties = new Properties();
			properties.load(PropertyLoader.class.getResourceAsStream("AwsCredentials.properties"));
			tokenVendingMachineURL = properties.getProperty("tokenVendingMachineURL", "").trim();
			useSSL = Boolean.parseBoolean(properties.getProperty("useSSL", "false").trim());
			appName = properties.getProperty("appName", "").trim();
			awsEndpoint = properties.getProperty("awsEndpoint", "").trim();
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	public boolean hasCredentials() {
		return !UtilFuncs.isStrNullOrEmpty(tokenVendingMachineURL);
	}

	public String getTokenVendingMachineURL() {
		return tokenVendingMachineURL;
	}

	public String getAppName() {
		return appName;
	}

	public boolean useSSL() {
		return useSSL;
	}

	/**
	 * null when the AWS clients keep their default endpoints.
	 */
	public String getAwsEndpoint() {
		return UtilFuncs.isStrNullOrEmpty(awsEndpoint) ? null : awsEndpoint;
	}
}
