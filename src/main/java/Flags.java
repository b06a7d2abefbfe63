/** Flags shared by the canvas, the MIDlet and the screens. */
public final class Flags {
    /** The application is hidden (a call or another application took the screen). */
    public static boolean suspended;
    public static boolean interrupted;
    /** Hidden during start-up: after loading the main menu opens, and the overlay over it. */
    public static boolean resumeRequested;
    public static boolean restoreRequested;
    /** The game music starts again at the next prompt. */
    public static boolean musicPending;
    /** The language changed in the options: the loading (27) reloads the texts, then the options show a notice. */
    public static boolean languageChanged;
    /** The descriptor names a link, so the main menu has the link entry. */
    public static boolean hasLink;
    public static boolean soundAllowed;
    public static boolean redraw;
    /** Game 2: the sequence is being shown. */
    public static boolean busy;
    /** Game 3: the next board continues the game, without the "Ready" prompt. */
    public static boolean continuing;
    /**
     * The fields below have no comment of their own. Each is static and starts false, and this
     * class never sets or clears any of them.
     */
    public static boolean quitRequested;
    public static boolean lockInput;
    public static boolean editCancelled;
    public static boolean ready;
    public static boolean loadComplete;
    public static boolean silent;
    public static boolean skipPopup;
    public static boolean timeoutPending;
    public static boolean useAltScreen;
}
