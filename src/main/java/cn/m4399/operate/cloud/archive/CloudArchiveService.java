/*
 * Gates cloud archive operations behind a one-time init and per-call validation, then hands the
 * work to an ArchiveClient built from the public key. init must succeed once before list, upload
 * or download, and a second init throws. Each operation first records an analytics event with the
 * user's uid and level. It then checks init state and login, plus the archive's title and data for
 * uploads, and throws with a localized message on the first failed check. Network, crypto and JSON
 * failures from the client reach the caller unchanged.
 */
package cn.m4399.operate.cloud.archive;

import android.text.TextUtils;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.Archive;
import cn.m4399.operate.support.ResUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CloudArchiveService {
    private ArchiveClient mArchiveClient;
    /**
     * Set only inside init's synchronized block, after mArchiveClient has been assigned.
     */
    private boolean mInited;

    private void checkInited() throws IllegalStateException {
        if (!isInited()) {
            throw new IllegalStateException(
                    ResUtils.getString(ResUtils.stringId("m4399_cloud_archive_not_inited")));
        }
    }

    private void checkArchive(Archive archive) throws IllegalArgumentException {
        if (archive == null) {
            throw new IllegalArgumentException(ResUtils
                    .getString(ResUtils.stringId("m4399_cloud_archive_archive_cannot_be_null")));
        }
        if (TextUtils.isEmpty(archive.title)) {
            throw new IllegalArgumentException(ResUtils
                    .getString(ResUtils.stringId("m4399_cloud_archive_archive_title_cannot_be_empty")));
        }
        if (TextUtils.isEmpty(archive.data)) {
            throw new IllegalArgumentException(ResUtils
                    .getString(ResUtils.stringId("m4399_cloud_archive_archive_data_cannot_be_empty")));
        }
    }

    private void checkLoggedIn(UserInfo user) throws IllegalStateException {
        // Both uid and token are required; either one being empty counts as not logged in.
        if (TextUtils.isEmpty(user.uid) || TextUtils.isEmpty(user.token)) {
            throw new IllegalStateException(
                    ResUtils.getString(ResUtils.stringId("m4399_cloud_archive_not_logged_in")));
        }
    }

    private void checkPublicKey(String publicKey) throws IllegalArgumentException {
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException(ResUtils
                    .getString(ResUtils.stringId("m4399_cloud_archive_public_key_cannot_be_empty")));
        }
    }

    /**
     * Produces {"cloud_archive_user_info":{"uid":...,"level":...}} for analytics. On JSONException
     * the trace is printed and the result is "{}".
     */
    private String buildUserInfo(UserInfo user) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cloud_archive_user_info",
                    new JSONObject().put("uid", user.uid).put("level", user.level));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public Archive downloadArchive(UserInfo user, int archiveId) throws IllegalStateException,
            GeneralSecurityException, CloudArchiveResponseFailedException,
            JSONException, IOException {
        // Recorded before any check, so the event is logged even when the call later throws.
        Analytics.record(60, buildUserInfo(user));

        checkInited();
        checkLoggedIn(user);
        return mArchiveClient.download(user, archiveId);
    }

    public void uploadArchive(UserInfo user, Archive archive) throws IllegalStateException,
            IllegalArgumentException, GeneralSecurityException,
            CloudArchiveResponseFailedException, JSONException, IOException {
        Analytics.record(59, buildUserInfo(user));

        checkInited();
        checkLoggedIn(user);
        checkArchive(archive);

        mArchiveClient.upload(user, archive);
    }

    public void init(String publicKey) throws IllegalStateException, IllegalArgumentException,
            GeneralSecurityException {
        // Locking makes concurrent init calls see each other's flag, so only one of them can
        // create the client.
        synchronized (this) {
            if (mInited) {
                throw new IllegalStateException(
                        ResUtils.getString(ResUtils.stringId("m4399_cloud_archive_already_init")));
            }
            // The key is checked after the already-init test, so a repeated init reports
            // already-initialized even with an empty key. If the ArchiveClient constructor throws
            // GeneralSecurityException, mInited stays false.
            checkPublicKey(publicKey);
            mArchiveClient = new ArchiveClient(publicKey);
            mInited = true;
        }
    }

    public boolean isInited() {
        return mInited;
    }

    public List<Archive> listArchives(UserInfo user) throws IllegalStateException,
            GeneralSecurityException, CloudArchiveResponseFailedException,
            JSONException, IOException {
        Analytics.record(58, buildUserInfo(user));

        checkInited();
        checkLoggedIn(user);
        return mArchiveClient.list(user);
    }
}
