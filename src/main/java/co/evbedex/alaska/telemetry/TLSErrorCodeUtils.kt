/*
 * Translates a hex error code string into its symbolic name by looking it up in a fixed table held
 * in the companion object, so callers need no instance and the table is built once per process.
 */
package co.evbedex.alaska.telemetry

class TLSErrorCodeUtils {
  companion object {
    /**
     * Keys must match exactly: the "0x" prefix, two hex digits and uppercase letters, so "0x1A"
     * resolves but "0x1a", "1A" and "0xA" do not. Codes are not contiguous; for example 0x08
     * through 0x10 and 0x27 through 0x2F have no entry.
     */
    private val errorMessagesMap: HashMap<String, String> = hashMapOf("0x00" to "LR_SUCCESS",
      "0x01" to "LR_FAILURE",
      "0x02" to "LR_ERR_INVALID_ARG",
      "0x03" to "LR_UNSUPPORTED_FEATURE",
      "0x04" to "LR_TIMEOUT",
      "0x05" to "LP_SEND_TIMEOUT",
      "0x06" to "LR_IN_PROGRESS",
      "0x07" to "LR_MALLOC_FAILED",
      "0x11" to "LR_SEC_ROOTCERT_PARSE_FAILURE",
      "0x12" to "LR_SEC_DEVCERT_PARSE_FAILURE",
      "0x13" to "LR_SEC_DEVCERT_CONF_FAILURE",
      "0x14" to "LR_SEC_CERT_VERIFY_FAILURE",
      "0x15" to "LR_SEC_SSL_BAD_INPUT",
      "0x16" to "LR_SEC_SSL_NO_CERT",
      "0x17" to "LR_SEC_SSL_CERT_TOO_BIG",
      "0x18" to "LR_SEC_SSL_CERT_REQUIRED",
      "0x19" to "LR_SEC_SSL_PRIVKEY_REQUIRED",
      "0x1A" to "LR_SEC_SSL_CHAIN_REQUIRED",
      "0x1B" to "LR_SEC_SSL_HS_BAD_CLIENT_HELLO",
      "0x1C" to "LR_SEC_SSL_HS_BAD_SERVER_HELLO",
      "0x1D" to "LR_SEC_SSL_HS_BAD_CERT",
      "0x1E" to "LR_SEC_SSL_HS_BAD_CERT_REQUEST",
      "0x1F" to "LR_SEC_SSL_HS_BAD_SERVER_KEY_EXCHANGE",
      "0x20" to "LR_SEC_SSL_HS_BAD_SERVER_HELLO_DONE",
      "0x21" to "LR_SEC_SSL_HS_BAD_CLIENT_KEY_EXCHANGE",
      "0x22" to "LR_SEC_SSL_HS_BAD_CERT_VERIFY",
      "0x23" to "LR_SEC_SSL_HS_BAD_CHANGE_CIPER",
      "0x24" to "LR_SEC_SSL_HS_BAD_FINISH",
      "0x25" to "LR_SEC_SSL_PK_TYPE_MISMATCH",
      "0x26" to "LR_SEC_SSL_BUFF_TOO_SMALL",
      "0x30" to "LR_SEC_X509_BAD_FORMAT",
      "0x31" to "LR_SEC_X509_BAD_VERSION",
      "0x32" to "LR_SEC_X509_BAD_NAME",
      "0x33" to "LR_SEC_X509_BAD_DATE",
      "0x34" to "LR_SEC_X509_BAD_SIGNATURE",
      "0x35" to "LR_SEC_X509_BAD_EXTENSION",
      "0x36" to "LR_SEC_X509_BAD_SIG_ALG",
      "0x37" to "LR_SEC_X509_CERT_VERIFY_FAILED",
      "0x38" to "LR_SEC_X509_FORMAT_UNKNOWN",
      "0x39" to "LR_SEC_X509_BAD_INPUT",
      "0x3A" to "LR_X509_BUFFER_TOO_SMALL",
      "0x40" to "LR_SEC_ECP_BAD_INPUT",
      "0x41" to "LR_SEC_ECP_BUFF_TOO_SMALL",
      "0x42" to "LR_SEC_ECP_FEATURE_BAD",
      "0x43" to "LR_SEC_ECP_VERIFY_FAILED",
      "0x44" to "LR_SEC_ECP_BAD_KEY",
      "0x45" to "LR_SEC_ECP_BAD_SIGN_LEN",
      "0x50" to "LR_SEC_ASN1_BAD_DATA",
      "0x51" to "LR_SEC_ASN1_BAD_TAG",
      "0x52" to "LR_SEC_ASN1_BAD_LEN",
      "0x53" to "LR_SEC_ASN1_LEN_MISMATCH",
      "0x54" to "LR_SEC_ECP_BUFFER_TOO_SMALL")

    /**
     * JvmStatic lets Java callers write TLSErrorCodeUtils.getErrorMessage(code) directly instead
     * of going through Companion.
     */
    @JvmStatic
    fun getErrorMessage(errorCode: String): String? {
      // Returns null for every code missing from the table, so callers must supply their own
      // fallback text when the lookup fails.
      return errorMessagesMap[errorCode]
    }
  }
}
