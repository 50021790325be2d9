/*
 * Contract shared by parent and child views: XML loading, bounds that children copy, a
 * script-facing id, the load script and refresh and persist hooks.
 */
package de.renlalia.views.gui;

import android.widget.AbsoluteLayout;

import org.w3c.dom.Node;

public interface ASViewInterface {
    void fromXML(ASViewInterface aParent, Node aNodeElement) throws Exception;
    AbsoluteLayout.LayoutParams getASLayoutParams();
    String getASId();

    String getOnLoadScript();
    void onLoad();

    void refreshView();
    void persistData();
    void restoreData();
}
