package com.torrodor.control;

/**
 * One entry of a choice list: a value, the label shown for it and whether it can be picked.
 * Two items are equal when their values are equal.
 */
public final class ChoiceItem {
    private final int value;
    private final String label;
    private final boolean enabled;

    public ChoiceItem(int value, String label) {
        this(value, label, true);
    }

    public ChoiceItem(int value, String label, boolean enabled) {
        this.value = value;
        this.label = label;
        this.enabled = enabled;
    }

    public final int getValue() {
        return value;
    }

    public final String getLabel() {
        return label;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof ChoiceItem && ((ChoiceItem) o).value == value;
    }

    @Override
    public final int hashCode() {
        return value;
    }
}
