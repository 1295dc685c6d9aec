package brivinex.vidsgifs.data;

/**
 * One video of the video API, as ParserAPIs.parseVids reads it: the mobile URL is the mp4, and the
 * poster and gif slots hold the "original" image URL.
 */
public class GfyCatVidRepresentation extends GfyCatGifRepresentation {
    public GfyCatVidRepresentation(String gfyId, String mobileUrl, String mobilePosterUrl, String max2mbGif,
                                   String gifUrl, String mp4Size, String createDate, String title, String posterUrl) {
        super(gfyId, mobileUrl, mobilePosterUrl, max2mbGif, createDate, title, posterUrl);
    }
}
