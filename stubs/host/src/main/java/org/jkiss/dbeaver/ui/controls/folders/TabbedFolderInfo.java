// Stand-in for the host platform's description of one tab of a tabbed folder composite.
package org.jkiss.dbeaver.ui.controls.folders;

import org.jkiss.dbeaver.model.DBPImage;

public class TabbedFolderInfo {

    private final String id;
    private final String text;
    private final DBPImage image;
    private final String tooltip;
    private final boolean embeddable;
    private final ITabbedFolder contents;

    public TabbedFolderInfo(String id, String text, DBPImage image, String tooltip, boolean embeddable, ITabbedFolder contents) {
        this.id = id;
        this.text = text;
        this.image = image;
        this.tooltip = tooltip;
        this.embeddable = embeddable;
        this.contents = contents;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public DBPImage getImage() {
        return image;
    }

    public String getTooltip() {
        return tooltip;
    }

    public ITabbedFolder getContents() {
        return contents;
    }
}
