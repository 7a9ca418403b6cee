/*
 * Callback that delivers a list of Integer values in one call.
 */
package com.velverix.dj.common.impl;

import java.util.List;

public interface OnIntListListener {
    public void onCallback(List<Integer> integerList);
}
