/*
 * Enumerates data keys grouped by session, placement, region and test settings, offer timing and
 * DLC data.
 */
package com.obvovel.AdSystem;

@SuppressWarnings("unused")
public  enum AdDataKeys {
    SESSION_ID,

    REFRESH,
    BANNER,
    OFFERWALL,

    FEATURE,
    REGION,
    STAMP,
    TEST_MODE,

    OFFER_ID,
    OFFER_UID,
    OFFER_TIME_LEFT,
    OFFER_TIME_SAVE,

    DLC_PRIMARY,
    DLC_SECONDARY,
    DLC_BASE,
    DLC_VERSION,
    DLC_DATA,


};
