package com.galvitec.followers.Classes;

/**
 * Feature counters held by BillingService; nothing reads any yet.
 */
public class FeaturesStat {
}
