/*
 * Finds a provisioning text file, parses its key/value pairs into the instance fields, and copies
 * each value that was found into a ClientConfig, which is then committed. provisionDevice picks
 * the file: a caller-supplied path if one is given, otherwise the SD card root and then the
 * provisioning directory, each tried first with the current file name prefix and then with the
 * older one. importProvisioningFileData reads that file and must parse it before reading the
 * fields, because parseProvisioningString resets and refills both the values and their found
 * flags.
 */
package com.sybase.messaging.common;

import com.sybase.messaging.traveler.persist.TmServerKeys;
import com.sybase.mo.Brand;
import com.sybase.mo.MoConstants;
import com.sybase.mo.MoUtil;
import com.sybase.mo.MocaLog;

import java.io.IOException;

public class ClientProvision {
	/**
	 * Each flag records that its key appeared with a non-empty value in the last parse; only
	 * flagged values are written to the configuration.
	 */
	boolean		m_bServerIdFound = false,
			m_bPortFound = false,
			m_bCompanyIdFound = false,
			m_bUsernameFound = false,
			m_bValCodeFound = false,
			m_bServerVerificationKeyFound = false,
			m_bRegMethodFound = false,
			m_bUrlSuffixFound = false,
			m_bProtocolFound = false;

	/**
	 * Values from the last parse; an empty value is stored but leaves its flag false.
	 */
	String m_sServerId = null, m_sCompanyId = null, m_sUsername = null, m_sValCode = null,
			m_sServerVerificationKey = null, m_sUrlSuffix = null, m_sProtocol = null;

	/**
	 * Filled with Integer.parseInt; a new parse clears m_iPort but not m_iRegMethod, whose flag is
	 * cleared instead so an old number is not written.
	 */
	int m_iPort = 0;
	int m_iRegMethod = 0;

	public ClientProvision() {
	}

	/**
	 * Returns true only if a file was found and then imported successfully; any exception during
	 * the search or import is logged and gives false.
	 */
	public boolean provisionDevice(String sFilePath) {
		boolean bReturn = false;

		boolean bFoundProvisioningFile = false;

		try {
			// Both names are built as prefix + escaped app id + extension and differ only in the
			// prefix; at each location the current name is tried before the old one.
			String sDefaultFileName = Brand.OEM_PROVISIONING_FILE_PREFIX;
			sDefaultFileName += SharedUtils.getEscapedSupAppId();
			sDefaultFileName += Brand.OEM_PROVISIONING_FILE_EXT;
			
            String sOldDefaultFileName = Brand.SUP_OEM_PROVISIONING_FILE_PREFIX;
            sOldDefaultFileName += SharedUtils.getEscapedSupAppId();
            sOldDefaultFileName += Brand.OEM_PROVISIONING_FILE_EXT;

			// A caller-supplied path disables the search: if it exists it is used as is, and if
			// not the method returns false without looking anywhere else.
			String sProvisioningDoc = (sFilePath==null)?"":sFilePath;
			if ((null!=sProvisioningDoc)&&(sProvisioningDoc.length()>0)) { // if config file name is specified on client
				if (PlatformUtils.fileExists(sProvisioningDoc))
					bFoundProvisioningFile = true;
				else {
					return false;
				}
			}
						
			// Try SD card root path
			try {
				// The SD card lookup has its own catch, so a failure here is only logged and the
				// search falls through to the provisioning directory.
				if ((!bFoundProvisioningFile) && (PlatformUtils.isSDCardPresent())) {
					MocaLog.getLog().logMessage("ClientProvision.provisionDevice: SD card present.", MocaLog.eMocaLogLevel.Normal);
					sProvisioningDoc = PlatformUtils.getSDPathRoot();
					sProvisioningDoc += sDefaultFileName;
					if (PlatformUtils.fileExists(sProvisioningDoc)) {
						bFoundProvisioningFile = true;
						MocaLog.getLog().logMessage("ClientProvision.provisionDevice: Found file on SDCard: " + sProvisioningDoc, MocaLog.eMocaLogLevel.Normal);
					} else {
					    sProvisioningDoc = PlatformUtils.getSDPathRoot();
					    sProvisioningDoc += sOldDefaultFileName;
					    if (PlatformUtils.fileExists(sProvisioningDoc)) {
					        bFoundProvisioningFile = true;
					        MocaLog.getLog().logMessage("ClientProvision.provisionDevice: Found file on SDCard: " + sProvisioningDoc, MocaLog.eMocaLogLevel.Normal);
					    }
				    }
				} else {
						// This branch also runs when a caller-supplied file was already found; it
						// only logs.
						MocaLog.getLog().logMessage("ClientProvision.provisionDevice: No SD card found: " + sProvisioningDoc, MocaLog.eMocaLogLevel.Normal);
				}
			} catch (Exception ex) {
				MocaLog.getLog().logMessage("ClientProvision.provisionDevice: File not available on SDCard. " + ex.getMessage(), MocaLog.eMocaLogLevel.Normal);
			}

			// Last location tried; if neither name exists here, the method returns false.
			if (!bFoundProvisioningFile) {
				// Try system root path
				sProvisioningDoc = PlatformUtils.getProvisioningDir();
				sProvisioningDoc += sDefaultFileName;

				if (PlatformUtils.fileExists(sProvisioningDoc)) {
					bFoundProvisioningFile = true;
					MocaLog.getLog().logMessage("ClientProvision.provisionDevice: Found file on system root: " + sProvisioningDoc, MocaLog.eMocaLogLevel.Normal);
				} else {
					MocaLog.getLog().logMessage("ClientProvision.provisionDevice: no file found." + sProvisioningDoc, MocaLog.eMocaLogLevel.Normal);

					sProvisioningDoc = PlatformUtils.getProvisioningDir();
					sProvisioningDoc += sOldDefaultFileName;

					if (PlatformUtils.fileExists(sProvisioningDoc)) {
						bFoundProvisioningFile = true;
						MocaLog.getLog().logMessage("ClientProvision.provisionDevice: Found file on system root: " + sProvisioningDoc, MocaLog.eMocaLogLevel.Normal);
					} else {
						MocaLog.getLog().logMessage("ClientProvision.provisionDevice: no file found." + sProvisioningDoc, MocaLog.eMocaLogLevel.Normal);
					}
				}
			}

			if (bFoundProvisioningFile) {
				// By now sProvisioningDoc holds the path of the file that matched.
				bReturn = importProvisioningFileData(sProvisioningDoc);
			}
		} catch (Exception exx) {
			MocaLog.getLog().logMessage("ClientProvision.provisionDevice exception: " + exx.getMessage(), MocaLog.eMocaLogLevel.Normal);
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * Reads the whole file as text and parses it, then writes each found value through
	 * setPropertyValueByClient before a single commit, returning true only after the commit. A
	 * failed parse leaves the configuration untouched and returns false. Only IOException is
	 * caught here; other exceptions reach the caller.
	 */
	public boolean importProvisioningFileData(String sFilePath) {
		boolean bReturn = false;
		try {
			String sData = MoUtil.readTextFile(sFilePath);
			if (parseProvisioningString(sData)) {
				ClientConfig oConfig = new ClientConfig();
				MocaLog.getLog().logMessage("ClientProvision.importProvisioningFileData parse success", MocaLog.eMocaLogLevel.Normal);
				if (m_bServerIdFound) {
					MocaLog.getLog().logMessage("ClientProvision server: " + m_sServerId, MocaLog.eMocaLogLevel.Normal);
					oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_NAME, m_sServerId);
				}
				if (m_bPortFound) {
					MocaLog.getLog().logMessage("ClientProvision port: " + m_iPort, MocaLog.eMocaLogLevel.Normal);
					oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, m_iPort);
				}
				if (m_bCompanyIdFound) {
					MocaLog.getLog().logMessage("ClientProvision company ID: " + m_sCompanyId, MocaLog.eMocaLogLevel.Normal);
					oConfig.setPropertyValueByClient(PropertyID.CONNECTION_COMPANY_ID, m_sCompanyId);
				}
				if (m_bUsernameFound) {
					MocaLog.getLog().logMessage("ClientProvision user: " + m_sUsername, MocaLog.eMocaLogLevel.Normal);
					oConfig.setPropertyValueByClient(PropertyID.CONNECTION_USER_NAME, m_sUsername);
				}
				if (m_bValCodeFound) {
					MocaLog.getLog().logMessage("ClientProvision activation code found", MocaLog.eMocaLogLevel.Normal);
					oConfig.setPropertyValueByClient(PropertyID.CONNECTION_ACTIVATION_CODE, m_sValCode);
				}
				if (m_bServerVerificationKeyFound) {
					MocaLog.getLog().logMessage("ClientProvision Server verification key: " + m_sServerVerificationKey, MocaLog.eMocaLogLevel.Normal);
					oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY, m_sServerVerificationKey);
					// A newly provisioned server verification key also clears the server keys held
					// in TmServerKeys' store.
					TmServerKeys.clearKeysFromStore();
				}
				if (m_bRegMethodFound) {
					MocaLog.getLog().logMessage("ClientProvision reg method: " + m_iRegMethod, MocaLog.eMocaLogLevel.Normal);
					oConfig.setPropertyValueByClient(PropertyID.CONNECTION_AUTO_REGISTRATION_HINT, m_iRegMethod);
				}
				if (m_bUrlSuffixFound) {
					MocaLog.getLog().logMessage("ClientProvision url suffix: " + m_sUrlSuffix, MocaLog.eMocaLogLevel.Normal);
					oConfig.setPropertyValueByClient(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, m_sUrlSuffix);
				}
				if (m_bProtocolFound) {
					MocaLog.getLog().logMessage("ClientProvision protocol: " + m_sProtocol, MocaLog.eMocaLogLevel.Normal);
					// Matching is case-insensitive; a protocol equal to neither constant is logged
					// and the HTTPS setting is left unchanged.
					if (m_sProtocol.equalsIgnoreCase(MoConstants.HTTPS_PROTOCOL))
						oConfig.setPropertyValueByClient(PropertyID.CONNECTION_USE_HTTPS, Boolean.TRUE.booleanValue());
					else if (m_sProtocol.equalsIgnoreCase(MoConstants.HTTP_PROTOCOL))
						oConfig.setPropertyValueByClient(PropertyID.CONNECTION_USE_HTTPS, Boolean.FALSE.booleanValue());
					else
						MocaLog.getLog().logMessage("ClientProvision found unsupported protocol: " + m_sProtocol, MocaLog.eMocaLogLevel.Normal);
				}
				// The commit runs even when no flag is set, for example when every token lacks a
				// separator.
				oConfig.commit();
				bReturn = true;
			} else {
				MocaLog.getLog().logMessage("ClientProvision.importProvisioningFileData parse failed. Check the file format.", MocaLog.eMocaLogLevel.Normal);
			}
		} catch (IOException ioe) {
			MocaLog.getLog().logMessage("ClientProvision.importProvisioningFileData exception: " + ioe.getMessage(), MocaLog.eMocaLogLevel.Normal);
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * Returns false for null input or when a number fails to parse (NumberFormatException is an
	 * IllegalArgumentException); in that case fields set by earlier tokens stay filled. Otherwise
	 * it returns true, even if no key matched.
	 */
	private boolean parseProvisioningString(String sProvisioningData) {
		try {
			if (sProvisioningData==null)
				return false;

			// Each carriage return and line feed becomes ';' before splitting; any empty token
			// this produces has no separator and is skipped below.
			sProvisioningData = sProvisioningData.replace('\r', ';');
			sProvisioningData = sProvisioningData.replace('\n', ';');
			String[] asTokens = MoUtil.split(sProvisioningData.trim(), MoConstants.CONN_STR_DELIMITER);
			// If split returns null, this logs and returns true without resetting anything, so
			// values from an earlier parse stay in place.
			if (asTokens != null) {
				String sServer=null, sPort=null, sCompany=null, sUser=null, sValCode=null,
						sServerVerification=null, sRegMethod=null, sUrlSuffix=null, sHttps=null;

				// Resetting before the loop keeps a key missing from this input from carrying over
				// from an earlier parse.
				m_sServerId = null;
				m_iPort = 0;
				m_sCompanyId = null;
				m_sUsername = null;
				m_sValCode = null;
				m_sServerVerificationKey = null;
				m_sUrlSuffix = null;
				m_sProtocol = null;

				m_bServerIdFound = false;
				m_bPortFound = false;
				m_bCompanyIdFound = false;
				m_bUsernameFound = false;
				m_bValCodeFound = false;
				m_bServerVerificationKeyFound = false;
				m_bRegMethodFound  = false;
				m_bUrlSuffixFound = false;
				m_bProtocolFound = false;

				// Later tokens overwrite earlier ones for the same key, so the last occurrence
				// wins.
				for (int i=0, length = asTokens.length; i<length; i++) {
					String sOnePair = asTokens[i];
					sOnePair = sOnePair.trim();
					if (sOnePair != null) {
						int iValIndex = sOnePair.indexOf(MoConstants.CONN_STR_EQUAL);
						// An index of at least 1 requires a non-empty key; tokens with no
						// separator, or starting with one, are ignored. Example: with the
						// separator at index 3, the key part is the first four characters
						// including it and the value is everything after, so any further
						// separators stay in the value.
						if (iValIndex >= 1) {
							String sValue = sOnePair.substring(iValIndex+1);
							sOnePair = sOnePair.substring(0, iValIndex+1);

							// Keys are found by substring search on the lowercased key with its
							// '=', never on the value. The else-if chain is tested in order, so
							// the first matching key wins.
							if ((sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_SERVER_DELIMITER) != -1) ||
								(sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_SERVER_DELIMITER_CHAR) != -1)) {
									sServer = sValue;
									m_sServerId = sServer;
									if (m_sServerId!=null && m_sServerId.length()>0)
										m_bServerIdFound = true;
							} else if ((sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_PORT_DELIMITER) != -1) ||
									(sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_PORT_DELIMITER_CHAR) != -1)) {
								sPort = sValue;
								if (sPort!=null && sPort.length()>0) {
									// A non-numeric or out-of-range port throws
									// NumberFormatException, which ends the parse with false.
									m_iPort = Integer.parseInt(sPort);
									m_bPortFound = true;
								}
							} else if ((sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_COMPANY_ID_DELIMITER) != -1) ||
									(sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_COMPANY_ID_DELIMITER_CHAR) != -1)) {
								sCompany = sValue;
								m_sCompanyId = sCompany;
								if (m_sCompanyId!=null && m_sCompanyId.length()>0)
									m_bCompanyIdFound = true;
							} else if ((sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_USERNAME_DELIMITER) != -1) ||
									(sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_USERNAME_DELIMITER_CHAR) != -1)) {
								sUser = sValue;
								m_sUsername = sUser;
								if (m_sUsername!=null && m_sUsername.length()>0)
									m_bUsernameFound = true;
							} else if ((sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_VALCODE_DELIMITER) != -1) ||
									(sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_VALCODE_DELIMITER_CHAR) != -1)) {
								sValCode = sValue;
								m_sValCode = sValCode;
								if (m_sValCode!=null && m_sValCode.length()>0)
									m_bValCodeFound = true;
							} else if (sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_SERVER_VERIFICATIOIN_KEY_DELIMITER) != -1) {
								sServerVerification = sValue;
								m_sServerVerificationKey = sServerVerification;
								if (m_sServerVerificationKey!=null && m_sServerVerificationKey.length()>0)
									m_bServerVerificationKeyFound = true;
							} else if (sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_AUTO_REG_AUTH_HINT) != -1) {
								sRegMethod = sValue;
								if (sRegMethod!=null && sRegMethod.length()>0) {
									// A non-numeric registration method ends the parse with false
									// in the same way.
									m_iRegMethod = Integer.parseInt(sRegMethod);
									m_bRegMethodFound = true;
								}
							} else if (sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_URL_SUFFIX) != -1) {
								sUrlSuffix = sValue;
								m_sUrlSuffix = sUrlSuffix;
								if (m_sUrlSuffix!=null && m_sUrlSuffix.length()>0) {
									m_bUrlSuffixFound = true;
								}
							} else if (sOnePair.toLowerCase().indexOf(MoConstants.CONN_STR_PROTOCOL_DELIMITER) != -1) {
								sHttps = sValue;
								m_sProtocol = sHttps;
								if (m_sProtocol!=null && m_sProtocol.length()>0) {
									m_bProtocolFound = true;
								}
							}
						}
					}
				}
			} else {
				MocaLog.getLog().logMessage("ClientProvision.parseProvisioningString parse error: " + sProvisioningData, MocaLog.eMocaLogLevel.Everything);
			}

		} catch (IllegalArgumentException iae) {
			return false;
		}
		return true;
	}
}
