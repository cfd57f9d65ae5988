/*
 * RsaKeyParams is an immutable holder for RSA key parts. The constructor stores the flag, modulus
 * and exponent exactly as given, with no checks. The getters hand back those same values.
 */
package com.renletro.params;

import java.math.BigInteger;

/**
 * An RSA key as modulus and exponent; isPrivate tells whether the exponent is the private one.
 */
public class RsaKeyParams {
    private final boolean isPrivate;
    private final BigInteger modulus;
    private final BigInteger exponent;

    public RsaKeyParams(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        this.isPrivate = isPrivate;
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getExponent() {
        return exponent;
    }
}
