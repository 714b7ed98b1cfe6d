/*
 * Describes one labelled icon for the button widgets, which read its icon resource id, label,
 * color and action id. Only the action id can change after construction.
 */
package com.dalsarel.triptraka.models;

public class CustomIcon {
    private String label;
    private int icon;
    private String iconRemote;
    private int color;
    private String actionId;

    /**
     * The arguments come in a different order from the fields: action id first, then icon, remote
     * icon, label and color.
     */
    public CustomIcon(String actionId, int icon, String iconRemote, String label, int color) {
        this.icon = icon;
        this.iconRemote = iconRemote;
        this.label = label;
        this.color = color;
        this.actionId = actionId;
    }

    public int getIcon() {
        return icon;
    }

    public String getIconRemote() {
        return iconRemote;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
