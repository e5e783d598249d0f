/*
 * Holds one product box's description, serial, code and release date, each set once by the
 * constructor; LicensePermit pairs a box with the request it answers and that request's signature,
 * and unlike the request, BoxInfo is not Serializable.
 */
package com._1c.license.activator.data;

import java.util.Date;

/**
 * The licensed product box.
 */
public final class BoxInfo {

    private final String descr;
    private final String serial;
    private final String code;
    private final Date releaseDate;

    public BoxInfo(String descr, String serial, String code, Date releaseDate) {
        this.descr = descr;
        this.serial = serial;
        this.code = code;
        this.releaseDate = releaseDate;
    }

    public String getDescr() {
        return descr;
    }

    public String getSerial() {
        return serial;
    }

    public String getCode() {
        return code;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }
}
