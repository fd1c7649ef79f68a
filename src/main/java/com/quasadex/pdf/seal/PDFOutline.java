package com.quasadex.pdf.seal;

/**
 * A class representing an outline item of a PDF document
 */
public class PDFOutline {
    /**
     * Values are final and the constructor is package-private, so items are created only within
     * com.quasadex.pdf.seal and never change afterward.
     */
    private final int level;
    private final String title;
    private final int page;

    /**
     * Constructor.
     *
     * @param level The level of this outline item.
     * @param title The title of this outline item.
     * @param page  The page of this outline item.
     */
    PDFOutline(int level, String title, int page) {
        this.level = level;
        this.title = title;
        this.page = page;
    }

    /**
     * Returns the level of this outline.
     * Level is used to display hierarchical relationship of outlines.
     *
     * @return The level of this outline.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Returns the title of this outline.
     *
     * @return The title of this outline.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the page of this outline.
     *
     * @return The page of this outline
     */
    public int getPage() {
        return page;
    }
}
