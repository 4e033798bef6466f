package com.hdgq.locationlib.listener;

/*
 * Stand-in for the regulator's location SDK (com.hdgq.locationlib), which no registry serves:
 * the callback of auth, start, stop, pause and restart.
 */

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.util.List;

public interface OnResultListener {
    void onSuccess(List<ShippingNoteInfo> list);

    void onFailure(String code, String message);
}
