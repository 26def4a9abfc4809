/*
 * Bundles a label, an icon description and a click handler so that one command can become either a
 * JavaFX menu item or a button. Each getter builds a fresh control with its own new IconNode on
 * every call, because a JavaFX node can sit in only one scene-graph parent at a time.
 */
package com.elbetec.javr;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.paint.Color;

import jiconfont.IconCode;
import jiconfont.javafx.IconNode;

public class Action {

    private final String label;
    private final IconCode iconCode;
    private final int iconSize;
    private final Color iconFill;
    /**
     * Shared by every control built from this action, so all of them run the same handler.
     */
    private final EventHandler<ActionEvent> lambda;

    public Action(String label, IconCode iconCode, int iconSize, Color iconFill, EventHandler<ActionEvent> lambda) {
        this.label = label;
        this.iconCode = iconCode;
        this.iconSize = iconSize;
        this.iconFill = iconFill;
        this.lambda = lambda;
    }

    public MenuItem getMenuItem() {
        IconNode iconNode = new IconNode(iconCode);
        iconNode.setIconSize(iconSize);
        iconNode.setFill(iconFill);

        MenuItem menuItem = new MenuItem(label, iconNode);
        menuItem.setOnAction(lambda);
        return menuItem;
    }

    public Button getButton() {
        Button button = new Button(label);
        IconNode iconNode = new IconNode(iconCode);
        iconNode.setIconSize(iconSize);
        iconNode.setFill(iconFill);
        button.setGraphic(iconNode);
        button.setOnAction(lambda);
        return button;
    }

}
