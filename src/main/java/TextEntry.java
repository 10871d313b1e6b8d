// Purpose: Lightweight container for a text entry used in text dialogs.
public final class TextEntry {
    // Main body text
    public String text;

    // Optional title text
    public String title;

    // Bit flags controlling appearance and behavior
    public byte flags;

    // Optional extra integer parameter
    public int extra;

    /**
     * Create a new text entry with body text and style flags.
     */
    public TextEntry(final String text, final int flags) {
        // title stays null and extra stays 0 here.
        this.text = text;
        // The cast keeps the low 8 bits; 0x80 is stored as -128, so test flags with masks, not
        // ordering.
        this.flags = (byte) flags;
    }

    /**
     * Create a new text entry with a title, body text, and style flags.
     */
    public TextEntry(final String text, final String title, final int flags) {
        this.text = text;
        this.title = title;
        this.flags = (byte) flags;
    }

    /**
     * Create a new text entry with title, text, style flags, and extra parameter.
     */
    public TextEntry(final String text, final String title, final int flags, final int extra) {
        this.text = text;
        this.title = title;
        this.flags = (byte) flags;
        this.extra = extra;
    }
}
