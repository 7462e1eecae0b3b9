package com.talralio.printerbluetooth.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The rows of one receipt, parsed by Gson from {"data": [...]}.
 */
public class Kasir {
    @SerializedName("data")
    @Expose
    private List<DataKasir> data;

    public List<DataKasir> getData() {
        return data;
    }
}
