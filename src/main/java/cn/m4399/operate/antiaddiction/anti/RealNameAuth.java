/*
 * Checks a real name and ID number and submits them to the real-name endpoint, then refreshes
 * anti-addiction state after a successful check. verifyRealName first checks the number locally;
 * if it looks valid and the holder is still under 18 while the minor prompt is enabled, it turns
 * the prompt off and loads a prompt through AgaVerifier, whose RealNameCallback may later call
 * verifyRealName again. Otherwise it posts the encrypted name and number with the device id and
 * user state, and IdInfoResult judges and reads the reply. On success it updates the shared user
 * model and runs finishAuth; on failure it shows the input dialog again.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.LoginData;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.account.AccountResults;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class RealNameAuth {
    private static final String realNameUrl = "https://api.sdk-host.example/openapiv2/oauth-realname.html";

    /**
     * Verify the user identity.
     *
     * @param activity         current activity
     * @param userName         user name / real name
     * @param idNumber         ID card number
     * @param infoDialog       dialog the identity was entered in
     * @param dialogToDismiss  which dialog to dismiss
     * @param verifyAuthResult result of authenticate
     */
    static void verifyRealName(final Activity activity, final String userName, final String idNumber,
                               final InfoDialog infoDialog, final DialogInterface dialogToDismiss,
                               final ResultCallback<IdInfoResult> verifyAuthResult) {
        // The minor check runs only for numbers that pass local validation, since it slices fixed
        // positions out of the string.
        if (isValidIdNumber(idNumber) && shouldPromptMinor(idNumber)) {
            // The prompt is switched off before it is shown so that the next verifyRealName call,
            // such as the one RealNameCallback makes when the prompt fails to load, skips this
            // branch and goes straight to the request.
            ActivityTracker.getInstance().minorPrompt.setEnabled(false);
            RealNameAuth.showAuthDialog(activity, userName, idNumber, infoDialog, verifyAuthResult);
            return;
        }

        final ProgressDialog loadingDialog = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_loading"));

        loadingDialog.show();
        // The user is captured before the request so that the callback updates this same model
        // object.
        final UserModel user = ActivityTracker.getInstance().getUser();

        // Commit request
        final Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("device", ActivityTracker.getInstance().deviceId());
        requestParams.put("state", user.state);
        requestParams.put("real_name", ApiUrls.encrypt("", userName));
        requestParams.put("id_serial", ApiUrls.encrypt("", idNumber));
        NetworkRequest.post().url(realNameUrl).addBodyParams(requestParams).execute(IdInfoResult.class,
                new ResultCallback<IdInfoResult>() {
                    @Override
                    public void onResult(AlResult<IdInfoResult> authResult) {
                        // The loading dialog is closed first, whatever the outcome.
                        loadingDialog.dismiss();
                        if (authResult.success()) {
                            // Verified successfully
                            IdInfoResult idInfoResult = authResult.data();
                            // Change user status
                            user.change(idInfoResult.idcardState, idInfoResult.idCheckedReal, idInfoResult.idcardEditable, idInfoResult.validateState);
                            // finishAuth only starts an asynchronous refresh; verifyAuthResult
                            // below is called without waiting for it.
                            finishAuth(infoDialog);
                        } else {
                            // Show the info dialog again
                            infoDialog.show();
                        }
                        // The caller's callback receives both successful and failed results, after
                        // the info dialog has been handled.
                        verifyAuthResult.onResult(authResult);
                        // dialogToDismiss is optional; RealNameCallback's fallback passes null.
                        if (dialogToDismiss != null) {
                            dialogToDismiss.dismiss();
                        }

                    }
                });
    }

    private static void showAuthDialog(Activity activity, String userName, String idNumber, InfoDialog infoDialog, ResultCallback<IdInfoResult> verifyAuthResult) {
        AgaVerifier.loadMinorPrompt(new RealNameCallback(activity, userName, idNumber, infoDialog, verifyAuthResult));
    }

    /**
     * ID card verification.
     *
     * @param id id card number to be verified.
     * @return {@code true} if the id is valid, otherwise {@code false}.
     */
    private static boolean isValidIdNumber(String id) {
        // Empty input and anything shorter than 18 characters are rejected before the pattern is
        // tried.
        if (TextUtils.isEmpty(id) || id.length() < 18) {
            return false;
        }
        boolean matches = id.matches("");

        if (matches) {
            // Only exactly 18-character numbers get the check-digit test; a longer string that
            // matches the pattern returns the match result without it.
            if (id.length() == 18) {
                try {
                    char[] charArray = id.toCharArray();
                    int[] idCardWi = {};
                    // Check codes, indexed by the weighted sum modulo 11
                    String[] idCardY = {"1", "0", "", "9", "8", "7", "6", "5",
                            "4", "3", "2"};
                    int sum = 0;
                    // weighted sum of the first 17 digits
                    for (int i = 0; i < 17; i++) {
                        // A non-digit among the first 17 characters makes parseInt throw, which
                        // the catch below turns into false.
                        sum += Integer.parseInt(String.valueOf(charArray[i])) * idCardWi[i];
                    }
                    // get the check-digit
                    char idCardLast = charArray[17];
                    // Compute by the modulo 11.
                    int idCardMod = sum % 11;
                    // Get the matching check codes.
                    String idCardY1 = idCardY[idCardMod];
                    // The comparison ignores case, so the final character is accepted in upper or
                    // lower case.
                    return idCardY1.equalsIgnoreCase(String.valueOf(idCardLast));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return matches;
    }

    /**
     * Dismisses the info dialog only when the refresh did not fail; a failed refresh only shows a
     * toast and leaves the dialog open.
     */
    private static void finishAuth(final InfoDialog infoDialog) {
        ActivityTracker.getInstance().getAntiManager().refresh(ActivityTracker.getInstance().getUser(), false, false,
                new ResultCallback<LoginData>() {
                    @Override
                    public void onResult(AlResult<LoginData> loginResult) {
                        if (AccountResults.isLoginFailed(loginResult)) {
                            Toaster.show(loginResult.message());
                        } else {
                            // A result that is neither failed nor OK skips finishLogin but still
                            // dismisses the dialog and notifies listeners of the user change.
                            if (AccountResults.isLoginOk(loginResult)) {
                                AccountResults.finishLogin();
                            }

                            infoDialog.dismiss();
                            ActivityTracker.getInstance().getAntiManager().notifyUserChanged();
                        }
                    }
                });
    }

    /**
     * @return {@code true} if the holder of the id is not yet 18 and the minor prompt is enabled.
     */
    private static boolean shouldPromptMinor(String idNumber) {
        try {
            // The birth year comes from characters 6 to 9 and the month and day from characters 10
            // to 13; for example, "2010" and "0315" produce the eighteenth-birthday string
            // "20280315".
            int year = Integer.parseInt(idNumber.substring(6, 10));
            Date birthday = new SimpleDateFormat("").parse((year + 18) + idNumber.substring(10, 14));
            // A parse failure is caught below and yields false, so the number is then submitted
            // without the minor prompt.
            return !new Date().after(birthday) && ActivityTracker.getInstance().minorPrompt.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the id_info block of the real-name response.
     */
    public static class IdInfoResult implements ResponseParser {
        private int idcardState;
        private boolean idCheckedReal;
        private boolean idcardEditable;
        private int validateState;

        /**
         * Success needs both HTTP-body code 200 and an id_info object nested under result; a
         * missing result counts as failure.
         */
        @Override
        public boolean isSuccess(int httpCode, JSONObject data) {
            JSONObject result = data.optJSONObject("result");
            JSONObject idInfo = null != result ? result.optJSONObject("id_info") : null;
            return data.optInt("code") == 200 && null != idInfo;
        }

        @Override
        public void parse(JSONObject json) {
            // parse looks for id_info directly in the object it is given, and any missing key
            // leaves the field at its opt default of 0 or false.
            if (json != null) {
                JSONObject idInfo = json.optJSONObject("id_info");
                if (idInfo != null) {
                    idcardState = idInfo.optInt("idcard_state");
                    idCheckedReal = idInfo.optBoolean("id_checked_real");
                    idcardEditable = idInfo.optBoolean("idcard_editable");
                    validateState = idInfo.optInt("validateState");
                }
            }
        }
    }
}
