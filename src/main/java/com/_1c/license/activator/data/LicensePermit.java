package com._1c.license.activator.data;

/**
 * A licence: the request it answers, the product box and the signature of the request.
 */
public final class LicensePermit {

    private final LicenseRequest request;
    private final BoxInfo box;
    private final byte[] sign;

    /**
     * The sign array is stored and returned without a copy, so a change by any holder changes this
     * permit's.
     */
    public LicensePermit(LicenseRequest request, BoxInfo box, byte[] sign) {
        this.request = request;
        this.box = box;
        this.sign = sign;
    }

    public LicenseRequest getRequest() {
        return request;
    }

    public BoxInfo getBox() {
        return box;
    }

    public byte[] getSign() {
        return sign;
    }
}
