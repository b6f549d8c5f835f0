/*
 * Holds the content URI and column names for reaching a data vault content provider. The string
 * and Uri forms of the base URI name the same authority. The existence URI is that base with the
 * existence suffix added as a path segment.
 */
package com.sybase.dataprovider;

import android.net.Uri;

public class DataProviderConstants {
	
	// URI for the SAFData Vault Provider
	public static final Uri DATA_VAULT_CONTENT_URI = Uri.parse("content://com.sybase.dataprovider.datavaultprovider");
    public static final String DATA_VAULT_CONTENT_URI_STRING = "content://com.sybase.dataprovider.datavaultprovider";
    public static final String DATA_VAULT_CONTENT_URI_EXISTENCE_SUFFIX = "existence";
    public static final Uri DATA_VAULT_CONTENT_URI_EXISTENCE = Uri.parse("content://com.sybase.dataprovider.datavaultprovider/existence");
    
    // Data Vault id, key, value, and config flag columns.
    public static final String DATA_VAULT_COL_DATA_VAULT_ID = "vault_id";
    public static final String DATA_VAULT_COL_DATA_VAULT_KEY = "item_key";
    public static final String DATA_VAULT_COL_DATA_VAULT_VALUE = "item_value";
    public static final String DATA_VAULT_COL_DATA_VAULT_IS_CONFIG = "is_config";
}
