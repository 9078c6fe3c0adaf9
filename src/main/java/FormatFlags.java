// Switches between the two layouts of TileSprite data; the shipped data uses the compact one.
public class FormatFlags {
    // Compact layout: alpha trailer at the end, no extra header byte, no animation size bytes
    public static boolean compact = true;
    // Draw glyph 0 at each space as well as advancing past it
    public static boolean drawSpaces = false;
}
