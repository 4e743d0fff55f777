package com.belretec.common.data.remote;

import android.os.Bundle;

import com.belretec.common.data.models.request.DeviceDetails;
import com.belretec.common.data.models.response.CheckDeviceResponse;

/**
 * STAND-IN for the bank's server, which can't be had here. The device check answers as for a
 * device it has no record of (statuses "NR"/"NR", which match no pair the presenter knows),
 * unless a test's own call to answerWith gives it another answer. What it is sent is kept in
 * lastDeviceDetails and lastUpdateRequest.
 */
public class BankServer {
    public static DeviceDetails lastDeviceDetails;
    public static Bundle lastUpdateRequest;
    private static CheckDeviceResponse answer;

    /**
     * For tests only: the answer to the next device checks; null restores the default.
     */
    public static void answerWith(CheckDeviceResponse response) {
        answer = response;
    }

    public static CheckDeviceResponse checkDevice(DeviceDetails deviceDetails) {
        lastDeviceDetails = deviceDetails;
        if (answer != null) {
            return answer;
        }
        CheckDeviceResponse unknownDevice = new CheckDeviceResponse();
        unknownDevice.deviceStatus = "NR";
        unknownDevice.simStatus = "NR";
        return unknownDevice;
    }

    public static void updateDevice(Bundle updateRequest) {
        lastUpdateRequest = updateRequest;
    }
}
