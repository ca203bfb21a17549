// Stand-in for the vendor yellow-page directory's entry: an account's name and thumbnail name.
package miui.yellowpage;

public class YellowPage {

    private final String name;
    private final String thumbnailName;

    public YellowPage(String name, String thumbnailName) {
        this.name = name;
        this.thumbnailName = thumbnailName;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }
}
