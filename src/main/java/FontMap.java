/**
 * Font ids used by the text calls: 0 is the large font (sprite 0), 1 the small font (sprite 1).
 * Heights and widths are the glyph boxes of those fonts in /1 (capitals and digits).
 */
public interface FontMap {
    int[] fontIndex = {0, 1};
    int[] fontHeights = {10, 8};
    int[] fontWidths = {7, 5};
}
