/*
 * Turns JSON responses into lists of video, gif and tag objects. Each static method looks up one
 * top-level array, walks it in order and builds one object per element from nested fields. An
 * element missing any field it reads is logged and left out, so the list can be shorter than the
 * array but keeps its order. A missing top-level array gives an empty list rather than null, and
 * the methods share no state.
 */
package brivinex.vidsgifs.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserAPIs {
    /**
     * Reads the "gfycats" array. For each element, id, import_datetime and title come from the
     * element itself, while mp4, url and mp4_Size come from images.original, and that url fills
     * four constructor slots. Example: three elements where the second lacks "title" give a
     * two-item list holding the first and third.
     */
    public static ArrayList<GfyCatVidRepresentation> parseVids(JSONObject data) {
        ArrayList<GfyCatVidRepresentation> resultsCollection = new ArrayList<GfyCatVidRepresentation>();
        JSONArray jsonArray = null;
        try {
            jsonArray = data.getJSONArray("gfycats");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonArray == null) {
            return resultsCollection;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject result;
            try {
                result = jsonArray.getJSONObject(i).getJSONObject("images");
                // Every constructor argument is read before add runs, so a JSONException on any
                // one of them drops the whole element instead of adding a partial one.
                resultsCollection.add(new GfyCatVidRepresentation(
                        jsonArray.getJSONObject(i).getString("id"),
                        result.getJSONObject("original").getString("mp4"),
                        result.getJSONObject("original").getString("url"),
                        result.getJSONObject("original").getString("url"),
                        result.getJSONObject("original").getString("url"),
                        result.getJSONObject("original").getString("mp4_Size"),
                        jsonArray.getJSONObject(i).getString("import_datetime"),
                        jsonArray.getJSONObject(i).getString("title"),
                        result.getJSONObject("original").getString("url")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultsCollection;
    }

    /**
     * Reads the "data" array. Only the fourth argument comes from images.original.url, and the
     * element's own url fills the other three url slots.
     */
    public static ArrayList<GfyCatGifRepresentation> parseGifs(JSONObject data) {
        ArrayList<GfyCatGifRepresentation> resultsCollection = new ArrayList<GfyCatGifRepresentation>();
        JSONArray jsonArray = null;
        try {
            jsonArray = data.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonArray == null) {
            return resultsCollection;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject result;
            try {
                result = jsonArray.getJSONObject(i).getJSONObject("images");
                resultsCollection.add(new GfyCatGifRepresentation(
                        jsonArray.getJSONObject(i).getString("id"),
                        jsonArray.getJSONObject(i).getString("url"),
                        jsonArray.getJSONObject(i).getString("url"),
                        result.getJSONObject("original").getString("url"),
                        jsonArray.getJSONObject(i).getString("import_datetime"),
                        jsonArray.getJSONObject(i).getString("title"),
                        jsonArray.getJSONObject(i).getString("url")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultsCollection;
    }

    /**
     * Each tag keeps its name, the name_encoded of every subcategory in array order, and the url
     * of gif.images.480w_still as its poster.
     */
    public static ArrayList<TagRepresentation> parseTags(JSONObject data) {
        ArrayList<TagRepresentation> resultsCollection = new ArrayList<TagRepresentation>();
        JSONArray jsonArray = null;
        try {
            jsonArray = data.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonArray == null) {
            return resultsCollection;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray result;
            try {
                result = jsonArray.getJSONObject(i).getJSONArray("subcategories");
                // Sized to the subcategory count, so an empty subcategories array yields an empty
                // String array, not null.
                String[] sub = new String[result.length()];
                String poster = jsonArray.getJSONObject(i).getJSONObject("gif").getJSONObject("images").getJSONObject("480w_still").getString("url");
                // A subcategory without name_encoded throws out of this loop and drops the whole
                // tag, not just that entry.
                for (int j = 0; j < result.length(); j++) {
                    sub[j] = result.getJSONObject(j).getString("name_encoded");
                }
                resultsCollection.add(new TagRepresentation(
                        jsonArray.getJSONObject(i).getString("name"),
                        sub, poster));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultsCollection;
    }
}
