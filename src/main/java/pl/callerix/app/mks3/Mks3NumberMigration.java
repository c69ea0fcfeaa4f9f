package pl.callerix.app.mks3;

/** Wybór numeru zawodnika przy scalaniu starych osobnych numerów w player_number. */
final class Mks3NumberMigration {
    private Mks3NumberMigration() {}

    /**
     * A non-blank current value is kept as it is. Otherwise the first non-blank of the old back,
     * front and shorts numbers wins, trimmed; with none of them, current is returned unchanged.
     */
    static String select(String current, String back, String front, String shorts) {
        // A kept current value is returned untrimmed, while a legacy value is trimmed. When every
        // input is blank, current is returned, even if it is null or whitespace.
        if (current != null && !current.trim().isEmpty()) return current;
        for (String legacy : new String[]{back, front, shorts}) {
            if (legacy != null && !legacy.trim().isEmpty()) return legacy.trim();
        }
        return current;
    }
}
