/*
 * Carries both SIMs for the device check; the tests expect the second one to be null when only one
 * SIM is active.
 */
package com.belretec.common.data.models.request;

import com.belretec.common.data.models.SimData;

public class DeviceDetails {
    public SimData primarySimData;
    public SimData secondarySimData;
}
