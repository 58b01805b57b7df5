/* Stand-in for the Samsung In-App Purchase receipt: handed over on a paid payment; the app reads none of its fields. */
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
}
