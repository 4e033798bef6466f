/*
 * Fixed set of two tax areas, each pairing a short code string with a display name, both set once
 * by the constructor.
 */
package com.welnorix.freight.entity;

public enum TaxSitAreaEnum {
    TAX_FQ("TAXFQ", "福清税源地"),
    TAX_TJ("TAXTJ", "天津税源地");

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    TaxSitAreaEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
