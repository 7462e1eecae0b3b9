/*
 * Holds one receipt line as Gson maps it from JSON: the text under "nama", the sizes "size" and
 * "space", and Boolean formatting flags. Fields are boxed, so a key missing from the JSON leaves
 * its field null. The adapters unbox the values they read, so those keys must be present. @Expose
 * only has an effect when the Gson instance excludes fields without it.
 */
package com.talralio.printerbluetooth.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataKasir {
    @SerializedName("nama")
    @Expose
    private String nama;

    @SerializedName("size")
    @Expose
    private Float size;

    @SerializedName("space")
    @Expose
    private Float space;

    @SerializedName("font")
    @Expose
    private Boolean font;

    @SerializedName("fontb")
    @Expose
    private Boolean fontb;

    @SerializedName("tebal")
    @Expose
    private Boolean tebal;

    @SerializedName("scale")
    @Expose
    private Boolean scale;

    @SerializedName("wide")
    @Expose
    private Boolean wide;

    @SerializedName("kolor")
    @Expose
    private Boolean kolor;
    @SerializedName("center")
    @Expose
    private Boolean center;

    public String getNama() {
        return nama;
    }

    public Boolean getTebal() {
        return tebal;
    }

    public Float getSize() {
        return size;
    }

    public Boolean getScale() {
        return scale;
    }

    public Boolean getCenter() {
        return center;
    }

    public Boolean getFont() {
        return font;
    }

    public Float getSpace() {
        return space;
    }

    public Boolean getKolor() {
        return kolor;
    }

    public Boolean getFontb() {
        return fontb;
    }

    public Boolean getWide() {
        return wide;
    }
}
