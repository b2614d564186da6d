/*
 * Immutable record of one platform's position under a union position. Being Serializable, it can
 * be written with Java object serialization. The fixed serialVersionUID keeps stored copies
 * readable as long as the fields stay compatible.
 */
package com.elvatix.adunion.core.model;

import java.io.Serializable;

/**
 * One platform's ad position behind a union position.
 */
public class AdPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String platformName;
    public final String positionId;
    public final String auPositionId;
    public final String placementId;
    /** Seconds between two loads of this position. */
    public final long coolingTime;

    public AdPosition(String platformName, String positionId, String auPositionId, String placementId, long coolingTime) {
        this.platformName = platformName;
        this.positionId = positionId;
        this.auPositionId = auPositionId;
        this.placementId = placementId;
        this.coolingTime = coolingTime;
    }

    /**
     * Joins the union id, platform and position with underscores, so union "100", platform "p" and
     * position "7" give "100_p_7".
     */
    public String getUnionKey() {
        return auPositionId + "_" + platformName + "_" + positionId;
    }

    @Override
    public String toString() {
        return "AdPosition{" + getUnionKey() + ", coolingTime=" + coolingTime + "}";
    }
}
