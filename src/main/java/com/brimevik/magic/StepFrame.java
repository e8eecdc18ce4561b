/*
 * Public data holder for one animation frame of a step.
 */
package com.brimevik.magic;

public class StepFrame {
    public int id;
    public String image;
    public int sort_order;
    /**
     * Defaults to 1 for each new frame.
     */
    public int is_active = 1;
}
