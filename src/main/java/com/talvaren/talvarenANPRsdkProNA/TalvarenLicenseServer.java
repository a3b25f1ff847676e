/*
 * Constants: two status codes and the required 32-character key and UID lengths.
 */
package com.talvaren.talvarenANPRsdkProNA;

public final class TalvarenLicenseServer {
	public static final int LICENSESERVER_SUCCEEDED = 9999;
	public static final int LICENSESERVER_FAILED = 7777;
	public static final int VALID_KEY_LENGTH = 32;
	public static final int VALID_UID_LENGTH = 32;
}
