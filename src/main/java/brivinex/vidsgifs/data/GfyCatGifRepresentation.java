package brivinex.vidsgifs.data;

/**
 * One gif of the gif API, as ParserAPIs.parseGifs reads it: the entry's "url" fills the mobile and
 * poster slots, and the "original" image URL is the gif that the lists show and share.
 */
public class GfyCatGifRepresentation {
    private final String gfyId, mobileUrl, mobilePosterUrl, max2mbGif, title;

    public GfyCatGifRepresentation(String gfyId, String mobileUrl, String mobilePosterUrl, String max2mbGif,
                                   String createDate, String title, String url) {
        this.gfyId = gfyId;
        this.mobileUrl = mobileUrl;
        this.mobilePosterUrl = mobilePosterUrl;
        this.max2mbGif = max2mbGif;
        this.title = title;
    }

    public String getGfyId() {
        return gfyId;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public String getMobilePosterUrl() {
        return mobilePosterUrl;
    }

    public String getMax2mbGif() {
        return max2mbGif;
    }

    public String getTitle() {
        return title;
    }
}
