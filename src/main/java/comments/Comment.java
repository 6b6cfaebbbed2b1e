package comments;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.link.CommentLinkData;
import app.posts.MediaItem;
import app.posts.MediaType;
import app.posts.PostContent;

/**
 * A comment on a post or an article, or a reply to one (parent names the comment it answers), as
 * the backend gives it: its author, text, pictures, link, sticker and counts.
 */
public class Comment {
    private String id = "";
    @SerializedName("parent_id") private String parent;
    private Author author = new Author();
    private String text = "";
    private List<Long> mentions = new ArrayList<>();
    private List<Image> images = new ArrayList<>();
    private CommentLinkData link;
    private Sticker sticker;
    @SerializedName("created_at") private String createdAt;
    private boolean edited;
    @SerializedName("likes_count") private int likesCount;
    private boolean liked;
    @SerializedName("replies_count") private int repliesCount;

    public String getId() { return id; }
    /** The comment that this one replies to; null for a comment on the post itself. */
    public String getParent() { return parent; }
    public String urn() { return "comment:" + id; }
    public Author author() { return author; }
    public PostContent paragraph() { return new PostContent(text, edited, Collections.emptyList(), Collections.emptyList()); }
    public List<Long> getMentions() { return mentions == null ? Collections.emptyList() : mentions; }
    public List<CommentLinkData> links() { return link == null ? Collections.emptyList() : Collections.singletonList(link); }
    public List<Image> images() { return images == null ? Collections.emptyList() : images; }
    /** The pictures as the media list shows them. */
    public List<MediaItem> getMedia() {
        List<MediaItem> media = new ArrayList<>();
        for (Image image : images()) media.add(new MediaItem(image.id, image.gif ? MediaType.GIF : MediaType.IMAGE, image.url, null, null));
        return media;
    }
    public Sticker sticker() { return sticker; }
    public Stats stats() { return new Stats(); }
    public Replies getReplies() { return new Replies(); }
    /** The comment that it replies to, as the row keeps it. */
    public String metadata() { return parent; }

    /** The same comment as liked or not by the member, with the backend's count. */
    public Comment withLike(boolean liked, int likesCount) {
        Comment copy = copy();
        copy.liked = liked;
        copy.likesCount = likesCount;
        return copy;
    }

    /** The same comment with one reply more (or less, for a negative change). */
    public Comment withReplies(int change) {
        Comment copy = copy();
        copy.repliesCount = Math.max(0, repliesCount + change);
        return copy;
    }

    private Comment copy() {
        Comment copy = new Comment();
        copy.id = id; copy.parent = parent; copy.author = author; copy.text = text; copy.mentions = mentions;
        copy.images = images; copy.link = link; copy.sticker = sticker; copy.createdAt = createdAt; copy.edited = edited;
        copy.likesCount = likesCount; copy.liked = liked; copy.repliesCount = repliesCount;
        return copy;
    }

    /** Who wrote it. */
    public static class Author {
        private String id = "0";
        private String name = "";
        private String kind = "member";
        @SerializedName("avatar_url") private String avatarUrl;
        private boolean verified;
        public String getId() { return id; }
        public String name() { return name; }
        public String kind() { return kind; }
        public String avatarUrl() { return avatarUrl; }
        public boolean verified() { return verified; }
    }

    /** A picture or GIF attached to it. */
    public static class Image {
        private String id = "";
        private String url = "";
        private boolean gif;
        public String url() { return url == null ? "" : url; }
    }

    /** The sticker that it is, by its picture. */
    public static class Sticker {
        private String id;
        private String url;
        public String content() { return url; }
    }

    /** Its counts and dates. */
    public class Stats {
        public int repliesCount() { return repliesCount; }
        public String createdAt() { return createdAt; }
        public boolean isEdited() { return edited; }
        public int likesCount() { return likesCount; }
        public boolean isLiked() { return liked; }
    }

    /** Its replies, by count. */
    public class Replies {
        public int getTotalCount() { return repliesCount; }
    }
}
