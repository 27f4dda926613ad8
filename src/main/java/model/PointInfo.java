package model;

/**
 * The member's stamp count, as the stamp card's count box shows it.
 */
public class PointInfo {

    private final StampData stampData;

    public PointInfo(StampData stampData) {
        this.stampData = stampData;
    }

    public String getPointText() {
        return String.valueOf(stampData.getStampCount());
    }
}
