/*
 * Identifies each ad network, used in log labels and failure callbacks.
 */
package com.obvovel.AdSystem;

public enum ADSERVICES {
    OBVOVEL,
    MILLENNIAL,
    TAPJOY,
    FLURRY,
    INMOBI,
    LEADBOLT,
    MADVERTISE,
    MATOMY,
    MOJIVA,
    CHARTBOOST,
    SPONSORPAY,
};
