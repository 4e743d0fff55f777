/*
 * Answers questions about the phone's SIM slots and active subscriptions, and packs a carrier name
 * plus a slot_subscription pair into SimData. A single instance, built by init from the
 * application context, holds both system services, and getInstance returns null until init runs.
 * Slot presence and readiness come from TelephonyManager. Which SIMs are active, in what order and
 * with which carrier comes from the active subscription list, which is treated as empty when the
 * system returns null.
 */
package com.belretec.common;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.belretec.common.data.models.SimData;

import java.util.Collections;
import java.util.List;

/**
 * The phone's SIMs, read from TelephonyManager and SubscriptionManager. The subscription calls
 * need the READ_PHONE_STATE permission.
 */
public class SimStateManager {
    private static SimStateManager instance;
    private final TelephonyManager telephonyManager;
    private final SubscriptionManager subscriptionManager;

    private SimStateManager(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    public static void init(Context context) {
        // The application context is used so the singleton never holds on to a screen; a second
        // init replaces the instance.
        instance = new SimStateManager(context.getApplicationContext());
    }

    public static SimStateManager getInstance() {
        return instance;
    }

    public boolean hasSimCard() {
        // A slot counts as holding a SIM whenever its state is anything other than
        // SIM_STATE_ABSENT, so a locked or not-ready card still counts here.
        return firstSimSlot() >= 0;
    }

    public boolean isDualSim() {
        return telephonyManager.getPhoneCount() > 1;
    }

    public boolean isSimReady() {
        // The no-argument getSimState describes the default SIM, not a chosen slot.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isFirstSimActive() {
        return subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0) != null;
    }

    public boolean isSecondSimActive() {
        return subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1) != null;
    }

    /**
     * The first active subscription. With none active, the SIM in the first slot that holds one,
     * as TelephonyManager describes it.
     */
    public SimData getFirstSimData() {
        List<SubscriptionInfo> subscriptions = activeSubscriptions();
        if (!subscriptions.isEmpty()) {
            SubscriptionInfo info = subscriptions.get(0);
            return simData(info.getCarrierName(), info.getSimSlotIndex(), info.getSubscriptionId());
        }
        // When no subscription is active, the slot is the first non-absent one, or -1 when every
        // slot is absent.
        return simData(telephonyManager.getSimOperatorName(), firstSimSlot(),
                SubscriptionManager.getDefaultSubscriptionId());
    }

    /**
     * The active subscription after the first, or null when there is none.
     */
    public SimData getSecondSimData() {
        List<SubscriptionInfo> subscriptions = activeSubscriptions();
        // Fewer than two active subscriptions means there is no second SIM, whatever the phone's
        // slot count.
        if (subscriptions.size() < 2) {
            return null;
        }
        SubscriptionInfo info = subscriptions.get(1);
        return simData(info.getCarrierName(), info.getSimSlotIndex(), info.getSubscriptionId());
    }

    private int firstSimSlot() {
        // Scans slots from 0 upward and returns the lowest one that is not absent; it returns -1
        // when the phone reports no slots or all slots are absent.
        for (int slot = 0; slot < telephonyManager.getPhoneCount(); slot++) {
            if (telephonyManager.getSimState(slot) != TelephonyManager.SIM_STATE_ABSENT) {
                return slot;
            }
        }
        return -1;
    }

    private List<SubscriptionInfo> activeSubscriptions() {
        List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        // A null list becomes an empty one, so callers can test isEmpty and size without their own
        // null check.
        return subscriptions == null ? Collections.<SubscriptionInfo>emptyList() : subscriptions;
    }

    private SimData simData(CharSequence carrierName, int slot, int subscriptionId) {
        SimData simData = new SimData();
        // The argument is a CharSequence, so this resolves to valueOf(Object), which turns a null
        // carrier name into the text null rather than throwing.
        simData.careerName = String.valueOf(carrierName);
        // Slot 1 with subscription id 12 gives 1_12.
        simData.simStatePair = slot + "_" + subscriptionId;
        return simData;
    }
}
