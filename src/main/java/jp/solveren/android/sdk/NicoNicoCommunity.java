/*
 * Reads a community from a service answer; if community_id, name or thumbnail_url is missing, the
 * constructor throws JSONException and no object is made.
 */
package jp.solveren.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * このクラスは、番組を配信するコミュニティを表します。
 */
public class NicoNicoCommunity {

    private final String communityId;
    private final String name;
    private final String thumbnailURL;

    NicoNicoCommunity(JSONObject json) throws JSONException {
        communityId = json.getString("community_id");
        name = json.getString("name");
        thumbnailURL = json.getString("thumbnail_url");
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }
}
