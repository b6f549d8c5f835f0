package com.sybase.mo;

/**
 * VersionInfo holds the version of this client library.
 */
public final class VersionInfo
{
	/**
	 * A compile-time constant, so classes using it copy the value when compiled.
	 */
	public static final String PRODUCT_VERSION = "1.0.0.0";
}
