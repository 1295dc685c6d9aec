/*
 * Immutable value for one saved favourite: the constructor sets all six fields once and the
 * getters only return them, so FavDBVideoAdapter can hold a list of these and read each row's
 * poster, video link, title and date.
 */
package brivinex.vidsgifs.data;

/**
 * One row of the favourites table, columns 1 to 6 in order; the date is milliseconds as text.
 */
public class FavDBRepresentation {
    private final String gfycatid, title, posterlink, videolink, giflink, date;

    public FavDBRepresentation(String gfycatid, String title, String posterlink, String videolink,
                               String giflink, String date) {
        this.gfycatid = gfycatid;
        this.title = title;
        this.posterlink = posterlink;
        this.videolink = videolink;
        this.giflink = giflink;
        this.date = date;
    }

    public String getGfycatid() {
        return gfycatid;
    }

    public String getTitle() {
        return title;
    }

    public String getPosterlink() {
        return posterlink;
    }

    public String getVideolink() {
        return videolink;
    }

    public String getGiflink() {
        return giflink;
    }

    /**
     * Text, not a number: FavDBVideoAdapter parses it with Long.parseLong before formatting it.
     */
    public String getDate() {
        return date;
    }
}
