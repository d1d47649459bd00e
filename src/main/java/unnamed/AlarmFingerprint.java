package unnamed;

/**
 * The key-order independent text of one alarm; two fingerprints are equal when they describe the
 * same alarm.
 */
public class AlarmFingerprint {
    /**
     * Made only by AlarmFingerprinter (the constructor is package-private). Two fingerprints are
     * equal exactly when this text is.
     */
    private String canonical;

    AlarmFingerprint(String canonical) {
        this.canonical = canonical;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AlarmFingerprint && canonical.equals(((AlarmFingerprint) other).canonical);
    }

    @Override
    public int hashCode() {
        // Follows the text, so equal fingerprints hash alike in maps and sets.
        return canonical.hashCode();
    }
}
