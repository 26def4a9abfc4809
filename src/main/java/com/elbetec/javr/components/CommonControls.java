/*
 * Wraps a component with a text label in a box with 4-pixel spacing: Vertical stacks the label
 * above the component, and any other orientation puts the component first with the label to its
 * right, centred vertically.
 */
package com.elbetec.javr.components;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class CommonControls {

    public static Node getComponentFrame(String label, Node component, Component.Orientation orient) {
        Label lbl = new Label(label);
        int spacing = 4;

        // Null also falls to the horizontal branch.
        if (orient == Component.Orientation.Vertical) {
            VBox vbox = new VBox();
            vbox.setSpacing(spacing);
            vbox.getChildren().add(lbl);
            vbox.getChildren().add(component);

            return vbox;
        } else {
            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER_LEFT);
            hBox.setSpacing(spacing);
            hBox.getChildren().add(component);
            hBox.getChildren().add(lbl);

            return hBox;
        }
    }
}
