/*
 * Converts a Template to and from a JSON object. parse reads the scalar fields with org.json opt
 * getters, so absent keys fall back to defaults instead of throwing. It then hands each nested
 * video, image, ring or creator object to its own parser only when that key is present.
 * toJSONObject writes the same keys back and skips any nested part that is null. The three media
 * parsers are static and reused by every call, while a new UserParser is made on each call.
 */
package im.momo.show.interfaces.parsers.json.template;

import com.dorviria.show.parser.json.AbstractParser;
import com.dorviria.show.parser.json.UserParser;

import im.momo.show.interfaces.parsers.json.MediaImageParser;
import im.momo.show.interfaces.parsers.json.MediaRingParser;
import im.momo.show.interfaces.parsers.json.MediaVideoParser;
import im.momo.show.interfaces.types.template.Template;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateParser extends AbstractParser<Template> {

    private static final String KEY_VIDEO = "video";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_RING = "ring";
    private static final String KEY_CREATOR = "creator";
    private static final String KEY_LABEL = "label";

    /**
     * Static, so one instance of each media parser serves every TemplateParser and every call.
     */
    private static final MediaVideoParser videoParser = new MediaVideoParser();
    private static final MediaImageParser imageParser = new MediaImageParser();
    private static final MediaRingParser ringParser = new MediaRingParser();
    private final String KEY_APPROVE_DATE = "approve_date";
    private final String KEY_COUNT = "refcount";
    private final String KEY_ID = "id";
    private final String KEY_REFID = "refid";

    @Override
    public Template parse(JSONObject json) throws JSONException {
        // Absent scalar keys yield 0 for approve date, refcount, id and refid and an empty string
        // for the label, so a missing id looks the same as an id of 0.
        Template result = new Template()
                .setApproveDate(json.optInt(KEY_APPROVE_DATE))
                .setRefCount(json.optInt(KEY_COUNT))
                .setId(json.optLong(KEY_ID))
                .setRefID(json.optLong(KEY_REFID))
                .setLabel(json.optString(KEY_LABEL));
        // has() only checks that the key exists; getJSONObject still throws JSONException if the
        // value is not an object, for example a string.
        if (json.has(KEY_VIDEO)) {
            result.setVideo(videoParser.parse(json.getJSONObject(KEY_VIDEO)));
        }
        if (json.has(KEY_IMAGE)) {
            result.setImage(imageParser.parse(json.getJSONObject(KEY_IMAGE)));
        }

        if (json.has(KEY_RING)) {
            result.setRing(ringParser.parse(json.getJSONObject(KEY_RING)));
        }

        if (json.has(KEY_CREATOR)) {
            // Unlike the media keys this uses optJSONObject, so a creator value that is not an
            // object is passed on as null rather than throwing here.
            result.setCreator(new UserParser().parse(json.optJSONObject(KEY_CREATOR)));
        }

        return result;
    }

    @Override
    public JSONObject toJSONObject(Template template) throws JSONException {
        JSONObject json = new JSONObject();

        // The scalar fields are written every time, so a round trip turns absent input values into
        // explicit defaults.
        json.put(KEY_APPROVE_DATE, template.getApproveDate())
                .put(KEY_COUNT, template.getRefCount())
                .put(KEY_LABEL, template.getLabel())
                .put(KEY_ID, template.getId())
                .put(KEY_REFID, template.getRefID());

        // Nested parts are written only when set, matching the has() checks in parse, so parsing
        // this output restores the same parts.
        if (template.getRing() != null) {
            json.put(KEY_RING, ringParser.toJSONObject(template.getRing()));
        }
        if (template.getImage() != null) {
            json.put(KEY_IMAGE, imageParser.toJSONObject(template.getImage()));
        }
        if (template.getVideo() != null) {
            json.put(KEY_VIDEO, videoParser.toJSONObject(template.getVideo()));
        }
        if (template.getCreator() != null) {
            json.put(KEY_CREATOR, new UserParser().toJSONObject(template.getCreator()));
        }

        return json;
    }
}
