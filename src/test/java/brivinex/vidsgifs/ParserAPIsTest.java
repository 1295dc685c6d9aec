/*
 * Feeds ParserAPIs JSON shaped like ApiServer's answers, built in memory, and checks what each
 * parser keeps. item builds one entry whose every URL derives from its id. list puts the entries,
 * in order, under the array name each parser reads: "data" for gifs and tags, "gfycats" for
 * videos. Each list test drops one field from the middle entry. It then expects two results with
 * "c" second, so an entry that fails to parse is skipped and later entries are still parsed. An
 * object with no top-level array gives an empty list rather than an exception.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import brivinex.vidsgifs.data.GfyCatGifRepresentation;
import brivinex.vidsgifs.data.GfyCatVidRepresentation;
import brivinex.vidsgifs.data.ParserAPIs;
import brivinex.vidsgifs.data.TagRepresentation;

/**
 * The parsers on JSON shaped like the replacement server's answers.
 */
public class ParserAPIsTest {
    private static JSONObject item(String id) throws JSONException {
        String media = "http://127.0.0.1/media/" + id;
        // Every item gets the same timestamp, so no assertion here depends on ordering by date.
        return new JSONObject().put("id", id).put("title", "Title " + id).put("import_datetime", "2026-12-16 09:10:00")
                .put("url", "http://127.0.0.1/gifs/" + id)
                .put("images", new JSONObject()
                        .put("original", new JSONObject().put("url", media + ".gif").put("mp4", media + ".mp4").put("mp4_Size", "1778"))
                        .put("480w_still", new JSONObject().put("url", media + ".png")));
    }

    private static JSONObject list(String name, JSONObject... entries) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject entry : entries) {
            array.put(entry);
        }
        return new JSONObject().put(name, array);
    }

    @Test
    public void gifsParseAndAnEntryLackingAFieldIsSkipped() throws JSONException {
        JSONObject untitled = item("b");
        untitled.remove("title");
        ArrayList<GfyCatGifRepresentation> gifs = ParserAPIs.parseGifs(list("data", item("a"), untitled, item("c")));
        assertEquals(2, gifs.size());
        assertEquals("a", gifs.get(0).getGfyId());
        assertEquals("Title a", gifs.get(0).getTitle());
        // The gif's max-2MB URL comes from images.original.url, while its mobile URL is the
        // top-level "url".
        assertEquals("http://127.0.0.1/media/a.gif", gifs.get(0).getMax2mbGif());
        assertEquals("http://127.0.0.1/gifs/a", gifs.get(0).getMobileUrl());
        assertEquals("c", gifs.get(1).getGfyId());
    }

    @Test
    public void videosParseAndAnEntryLackingAFieldIsSkipped() throws JSONException {
        JSONObject sizeless = item("b");
        // Only mp4_Size is removed, and that alone drops the entry from the video list.
        sizeless.getJSONObject("images").getJSONObject("original").remove("mp4_Size");
        ArrayList<GfyCatVidRepresentation> videos = ParserAPIs.parseVids(list("gfycats", item("a"), sizeless, item("c")));
        assertEquals(2, videos.size());
        // For a video, the mobile URL is original.mp4 and the poster is original.url, the gif, not
        // the 480w_still png.
        assertEquals("http://127.0.0.1/media/a.mp4", videos.get(0).getMobileUrl());
        assertEquals("http://127.0.0.1/media/a.gif", videos.get(0).getMobilePosterUrl());
        assertEquals("Title a", videos.get(0).getTitle());
        assertEquals("c", videos.get(1).getGfyId());
    }

    @Test
    public void tagsParseAndATagWithABrokenSubcategoryIsSkipped() throws JSONException {
        // food's subcategory has only name_encoded and is kept. sports' subcategory has only name
        // and is dropped, so parseTags needs name_encoded in each subcategory and not name.
        JSONObject food = new JSONObject().put("name", "food").put("gif", item("pizza"))
                .put("subcategories", new JSONArray().put(new JSONObject().put("name_encoded", "pizza")));
        JSONObject broken = new JSONObject().put("name", "sports").put("gif", item("goal"))
                .put("subcategories", new JSONArray().put(new JSONObject().put("name", "football")));
        ArrayList<TagRepresentation> tags = ParserAPIs.parseTags(list("data", food, broken));
        assertEquals(1, tags.size());
        assertEquals("food", tags.get(0).getTag());
        // A tag's poster is the png from its gif's 480w_still, unlike video posters, which use the
        // gif.
        assertEquals("http://127.0.0.1/media/pizza.png", tags.get(0).getPoster());
    }

    @Test
    public void aMissingTopLevelArrayGivesEmptyLists() {
        // None of the three parsers throws when its array is absent.
        assertTrue(ParserAPIs.parseGifs(new JSONObject()).isEmpty());
        assertTrue(ParserAPIs.parseVids(new JSONObject()).isEmpty());
        assertTrue(ParserAPIs.parseTags(new JSONObject()).isEmpty());
    }
}
