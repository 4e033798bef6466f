package com.hdgq.locationlib.listener;

/*
 * Stand-in for the regulator's location SDK (com.hdgq.locationlib), which no registry serves:
 * the callback of send.
 */

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.util.List;

public interface OnSendResultListener {
    void onSuccess(List<ShippingNoteInfo> list);

    void onFailure(String code, String message, List<ShippingNoteInfo> list);
}
