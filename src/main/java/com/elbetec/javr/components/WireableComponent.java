/*
 * One type for parts that are both wireable and shown on screen.
 */
package com.elbetec.javr.components;

import com.elbetec.javr.Wireable;

public interface WireableComponent extends Wireable, Component {

}
