package brivinex.vidsgifs.data;

/**
 * One category of the gif API: its name, which the lists take as a tag, and its poster image.
 */
public class TagRepresentation {
    private final String tag, poster;

    public TagRepresentation(String tag, String[] subcategories, String poster) {
        this.tag = tag;
        this.poster = poster;
    }

    public String getTag() {
        return tag;
    }

    public String getPoster() {
        return poster;
    }
}
