package in.mellavo;

/**
 * Constants shared by the local alarm notifs and the push notifs.
 */
public class Constants {
    /**
     * Id of the one notification channel that local and push notifs are posted on.
     */
    public static final String NOTIFICATION_CHANNEL = "word_planet_notifs";
}
