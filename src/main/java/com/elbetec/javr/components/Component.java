/*
 * Anything shown on screen supplies its node; Orientation picks a layout.
 */
package com.elbetec.javr.components;

import javafx.scene.Node;

public interface Component {

    enum Orientation {
        Vertical,
        Horizontal
    }

    Node getDisplay();
}
