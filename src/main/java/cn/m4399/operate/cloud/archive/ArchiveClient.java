/*
 * Makes blocking POST calls to the cloud save server to list, download and upload a player's
 * saves. Every call goes through request(), which adds the game key and the player's uid, token
 * and level, and then through call(), which sends the request and verifies the answer's signature.
 * call() returns the answer's data string only after the signature has been verified. list and
 * download parse that string as JSON, while upload throws it away. The public key is decoded once
 * in the constructor and reused by every call.
 */
package cn.m4399.operate.cloud.archive;

import android.util.Base64;

import cn.m4399.operate.Archive;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the cloud archive server, on the calling thread. Each answer's data is signed by the
 * server (SHA256withRSA, base64), and is taken only when the signature checks with the game's
 * public key.
 */
class ArchiveClient {
    /**
     * call() appends the action and ".html", so "list" is posted to ...cloudArchive-list.html.
     */
    private static final String URL = "https://m.api.example/openapiv2/cloudArchive-";
    private final PublicKey publicKey;

    /**
     * @param publicKey The server's RSA public key, X.509 in base64.
     */
    ArchiveClient(String publicKey) throws GeneralSecurityException {
        byte[] encoded;
        // A key that is not valid base64 is rethrown as GeneralSecurityException, so every bad key
        // surfaces as a single exception type.
        try {
            encoded = Base64.decode(publicKey, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }
        // If the bytes are not an X.509 RSA key, an InvalidKeySpecException is thrown, which is
        // itself a GeneralSecurityException.
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    List<Archive> list(UserInfo user) throws GeneralSecurityException,
            CloudArchiveResponseFailedException, JSONException, IOException {
        // The verified data must be a JSON array of save objects; an empty array gives an empty
        // list.
        JSONArray items = new JSONArray(call("list", request(user)));
        List<Archive> archives = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            archives.add(toArchive(items.getJSONObject(i)));
        }
        return archives;
    }

    Archive download(UserInfo user, int archiveId) throws GeneralSecurityException,
            CloudArchiveResponseFailedException, JSONException, IOException {
        NetworkRequest request = request(user).addBodyParam("id", String.valueOf(archiveId));
        return toArchive(new JSONObject(call("download", request)));
    }

    void upload(UserInfo user, Archive archive) throws GeneralSecurityException,
            CloudArchiveResponseFailedException, IOException {
        NetworkRequest request = request(user)
                .addBodyParam("id", String.valueOf(archive.id))
                .addBodyParam("title", archive.title)
                .addBodyParam("data", archive.data);
        // The answer's data is not used, but call() still throws if the server refuses the upload
        // or the signature fails.
        call("upload", request);
    }

    private NetworkRequest request(UserInfo user) {
        return NetworkRequest.post()
                .addBodyParam("game_key", AppContext.config().appKey)
                .addBodyParam("uid", user.uid)
                .addBodyParam("token", user.token)
                .addBodyParam("level", String.valueOf(user.level));
    }

    /**
     * The data of the server's answer, once its signature is checked.
     */
    private String call(String action, NetworkRequest request) throws GeneralSecurityException,
            CloudArchiveResponseFailedException, IOException {
        AlResult<ArchiveResponse> result = request.url(URL + action + ".html").executeSync(ArchiveResponse.class);
        // Network failures are tested first and become IOException; a failure reported by the
        // server becomes CloudArchiveResponseFailedException.
        if (result.isNetworkError()) {
            throw new IOException(result.message());
        }
        if (!result.success()) {
            throw new CloudArchiveResponseFailedException(result.message());
        }
        String data = result.data().getData();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        // The signature covers the UTF-8 bytes of the data string exactly as received, before any
        // JSON parsing.
        signature.update(data.getBytes(Charset.forName("UTF-8")));
        try {
            if (signature.verify(Base64.decode(result.data().getSign(), Base64.DEFAULT))) {
                return data;
            }
        } catch (IllegalArgumentException ignored) {
            // Not base64.
        }
        // Reached both when verification returns false and when the sign is not base64.
        throw new SignatureException("cloud archive answer with a bad signature");
    }

    /**
     * Missing fields fall back to optInt's 0 and optString's "".
     */
    private static Archive toArchive(JSONObject json) {
        Archive archive = new Archive();
        archive.id = json.optInt("id");
        archive.title = json.optString("title");
        archive.data = json.optString("data");
        return archive;
    }
}
