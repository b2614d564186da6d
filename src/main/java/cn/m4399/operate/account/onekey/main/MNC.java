/*
 * Works out the SIM's operator from its MCC+MNC and builds the one-key login service that operator
 * supports. value() reads the code from TelephonyManager, current() maps the code to a constant,
 * and loginImpl() builds a service from the channel that constant keeps. The name and terms
 * resources are looked up from the constant's resource key. Nothing is cached, so every call reads
 * the SIM again.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.m4399.operate.CmUnionLoginService;
import cn.m4399.operate.CtUnionChannel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtils;

import java.util.Locale;

/**
 * The operator of the SIM, read from its MCC+MNC, and the one-key services that can sign in its
 * number: China Mobile's union service (cmcc) for all three, China Telecom's (tianyi) for Mobile
 * and Telecom.
 */
public enum MNC {
    /**
     * Each constant holds its resource key and one channel per service type. A null channel means
     * the operator has no service of that type, and loginImpl then returns null.
     */
    Mobile("m4399_login_mnc_mobile", LoginImpl.CM_MOBILE, LoginImpl.CT_MOBILE),
    Unicom("m4399_login_mnc_unicom", LoginImpl.CM_UNICOM, null),
    Telecom("m4399_login_mnc_telecom", LoginImpl.CM_TELECOM, LoginImpl.CT_TELECOM),
    Other("m4399_login_mnc_other", null, null);

    private final String nameRes;
    private final String cmChannel;
    private final String ctChannel;

    MNC(String nameRes, String cmChannel, String ctChannel) {
        this.nameRes = nameRes;
        this.cmChannel = cmChannel;
        this.ctChannel = ctChannel;
    }

    /**
     * The SIM's MCC+MNC, such as 46000, or "" without a SIM.
     */
    public static String value() {
        // Either getSystemService or getSimOperator may give null. Both cases end as "", which
        // current() maps to Other.
        TelephonyManager tm = (TelephonyManager) AppContext.context()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    public static MNC current() {
        // Any code not listed here, including "" when there is no SIM, falls to Other.
        switch (value()) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return Mobile;
            case "46001":
            case "46006":
            case "46009":
                return Unicom;
            case "46003":
            case "46005":
            case "46011":
                return Telecom;
            default:
                return Other;
        }
    }

    /**
     * The current operator's name as the game's server knows it: mobile, unicom, telecom or
     * other.
     */
    public static String mnType() {
        // Locale.US makes "Mobile" come out as "mobile" whatever the device locale, so the server
        // always gets the same name.
        return current().name().toLowerCase(Locale.US);
    }

    /**
     * In debug mode, tells which operator service signs in which SIM.
     */
    public static void showP3rdAndMNC(Activity activity, int p3rdNameId) {
        // Outside debug mode this call does nothing.
        if (AppContext.isDebug()) {
            Toast.makeText(activity, ResUtils.getString(p3rdNameId) + " (" + value() + ")",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new service of the given type (LoginImpl.CMCC or TIANYI) for this operator, or null when
     * it has none of that type.
     */
    LoginImpl loginImpl(String serviceType) {
        // Example: Unicom asked for TIANYI has a null ctChannel, so neither branch matches and the
        // result is null.
        if (LoginImpl.CMCC.equals(serviceType) && cmChannel != null) {
            return new CmUnionLoginService(cmChannel);
        }
        if (LoginImpl.TIANYI.equals(serviceType) && ctChannel != null) {
            return new CtUnionChannel(ctChannel);
        }
        return null;
    }

    /**
     * The operator's name, as a string resource.
     */
    public int displayName() {
        return ResUtils.stringId(nameRes);
    }

    /**
     * The address of the operator's sign-in terms, as a string resource.
     */
    public int privacyProtocol() {
        // Example: Unicom builds the key m4399_login_mnc_unicom_privacy, and ResUtils resolves it
        // by name.
        return ResUtils.stringId(nameRes + "_privacy");
    }
}
