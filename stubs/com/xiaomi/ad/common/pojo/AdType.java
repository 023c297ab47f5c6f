// Stand-in for Xiaomi's MiMo ad SDK (an ad service, not to be had): the kinds of ad that the plug-in asks for.
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_INTERSTITIAL,
    AD_PLASTER_VIDEO
}
