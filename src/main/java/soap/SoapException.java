/*
 * Carries the fault text both as the exception message and in faultString.
 */
package soap;

/**
 * A SOAP Fault from the CMS, or an answer the client cannot use.
 */
public class SoapException extends Exception {
    public final String faultString;

    public SoapException(String faultString) {
        super(faultString);
        this.faultString = faultString;
    }
}
