/*
 * Holds a Kush error code and message, with a reportable flag that starts as true. The no-argument
 * and message-only constructors leave the code at 0, so isError is true for them. Only a code of
 * 200 makes isError false.
 */
package co.evbedex.alaska.kush;

/**
 * An error code and/or message passed back from Kush.
 * Any code other than 200 counts as an error.
 */
public class KushError {
  public static final int EXCEPTION = -1000;
  public static final int UNKNOWN = -2000;
  public static final int CANNOT_RENEW = -97531;

  private int mErrorCode;
  private String mErrorMessage;
  private boolean mReportable = true;

  public KushError() {}
  public KushError( String errorString ) {
    mErrorMessage = errorString;
  }

  public KushError( int errorCode) {
    mErrorCode = errorCode;
  }

  public KushError( int errorCode, String errorMessage ) {
    mErrorMessage = errorMessage;
    mErrorCode = errorCode;
  }

  public boolean isReportable() {
    return mReportable;
  }

  public void setReportable( boolean reportable ) {
    mReportable = reportable;
  }
  public boolean isError() {
    return mErrorCode != 200;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public void setErrorMessage( String errorMessage ) {
    mErrorMessage = errorMessage;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  public void setErrorCode( int errorCode ) {
    mErrorCode = errorCode;
  }

  @Override
  public String toString() {
    // Joins code and message with a space, e.g. "-1000 null" when only the EXCEPTION code was set.
    return mErrorCode + " " + mErrorMessage;
  }
}
