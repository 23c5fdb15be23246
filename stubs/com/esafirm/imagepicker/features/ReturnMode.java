// Stand-in for com.esafirm.imagepicker.features.ReturnMode: when the picker returns its result.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    /** Return as soon as an image is picked. */
    ALL
}
