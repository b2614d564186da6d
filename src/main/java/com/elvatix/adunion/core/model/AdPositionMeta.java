/*
 * Pairs a union position id with its platform positions in try order; the constructor keeps the
 * caller's list itself, not a copy, so later changes to that list show here.
 */
package com.elvatix.adunion.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * A union position and its platform positions, in the order they are tried.
 */
public class AdPositionMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String auPositionId;
    /**
     * Serializing this object also writes the list, so it needs a serializable List such as
     * ArrayList.
     */
    public final List<AdPosition> adPositionList;

    public AdPositionMeta(String auPositionId, List<AdPosition> adPositionList) {
        this.auPositionId = auPositionId;
        this.adPositionList = adPositionList;
    }

    @Override
    public String toString() {
        return "AdPositionMeta{" + auPositionId + ", " + adPositionList + "}";
    }
}
