package com.evrorex.ui.models;

/**
 * One choice of a picker: the label shown and the key that is submitted.
 */
public class SpinnerOption
{
    private final String label;
    private final String key;

    public SpinnerOption(String label, String key)
    {
        this.label = label;
        this.key = key;
    }

    public String getLabel()
    {
        return label;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
