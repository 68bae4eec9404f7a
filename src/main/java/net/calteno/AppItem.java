/*
 * Mutable holder for one app's icon, label and package name, read and written through plain
 * accessors; each field stays null until its setter runs.
 */
package net.calteno;

import android.graphics.drawable.Drawable;

public class AppItem {
    private Drawable icon;
    private String label;
    private String packageName;



    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
