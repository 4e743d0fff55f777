/*
 * Plain holder for one SIM's carrier name and the slot_subscription pair that SimStateManager
 * builds.
 */
package com.belretec.common.data.models;

public class SimData {
    public String careerName;
    /**
     * The SIM's slot and subscription id, kept to notice a later SIM change.
     */
    public String simStatePair;
}
