/*
 * Stand-in for the robotmedia Android billing library
 * (net.robotmedia.billing.security.ISignatureValidator), which no registry serves.
 */
package net.robotmedia.billing.security;

public interface ISignatureValidator {

    /** True when signature proves the store signed signedData. */
    boolean validate(String signedData, String signature);
}
