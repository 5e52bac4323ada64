package com.peldato.util.platform;

/**
 * The load of a node: a value and what it measures.
 */
public class LoadMeasure {

    private final double value;
    private final BalancingType type;

    public LoadMeasure(double value, BalancingType type) {
        this.value = value;
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    public BalancingType getType() {
        return type;
    }
}
