package com.adjust.sdk;

/**
 * Plain stand-in for the Adjust SDK's attribution: its public fields are what the bridge reads.
 */
public class AdjustAttribution {

    public String network;
    public String campaign;
}
